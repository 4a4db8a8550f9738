package com.galvator.touchoverlay;

import static com.galvator.touchoverlay.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.galvator.touchoverlay.overlay.services.OverlayService;
import com.galvator.touchoverlay.prefs.LocalePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The user leaves for a system screen, grants there, and comes back.
     */
    private static void comeBack(ActivityController<MainActivity> controller, Runnable grant) {
        controller.pause().stop();
        grant.run();
        controller.restart().resume();
        idle();
    }

    @Test
    public void startShowsWelcomeAndAcceptOpensTutorial() {
        MainActivity activity = launch().get();
        assertEquals(View.VISIBLE, visibility(activity, R.id.box_welcome));
        assertEquals(View.VISIBLE, visibility(activity, R.id.box_footer));
        assertEquals(View.GONE, visibility(activity, R.id.box_working));
        assertEquals(View.GONE, visibility(activity, R.id.box_settings));

        click(activity, R.id.btn_accept_proceed);
        assertEquals(View.GONE, visibility(activity, R.id.box_welcome));
        assertEquals(View.VISIBLE, visibility(activity, R.id.box_tutorial));
    }

    @Test
    public void onboardingAsksEachPermissionThenGetStartedStartsTheOverlay() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        ViewPager2 pager = activity.findViewById(R.id.vp2_tutor_container);
        LinearLayout dots = activity.findViewById(R.id.pane_tutor_status);
        click(activity, R.id.btn_accept_proceed);
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(4, dots.getChildCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.indicator_active,
                shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

        click(activity, R.id.btn_tutor_next);
        ShadowActivity.IntentForResult overlay = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(0, pager.getCurrentItem());
        comeBack(controller, AppTestSupport::grantOverlay);
        shadow.receiveResult(overlay.intent, Activity.RESULT_OK, null);
        idle();

        click(activity, R.id.btn_tutor_next);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.indicator_active,
                shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        shadowOf(app()).clearNextStartedActivities();
        click(activity, R.id.btn_tutor_next);
        assertEquals("android.app.action.ADD_DEVICE_ADMIN", shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals(1, pager.getCurrentItem());
        comeBack(controller, AppTestSupport::grantAdmin);

        click(activity, R.id.btn_tutor_next);
        assertEquals(2, pager.getCurrentItem());
        click(activity, R.id.btn_tutor_next);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals(2, pager.getCurrentItem());
        comeBack(controller, AppTestSupport::grantAccessibility);

        click(activity, R.id.btn_tutor_next);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.rework_get_started),
                ((TextView) activity.findViewById(R.id.btn_tutor_next)).getText().toString());
        shadowOf(app()).clearStartedServices();
        click(activity, R.id.btn_tutor_next);
        assertEquals(View.VISIBLE, visibility(activity, R.id.box_working));
        assertEquals(View.VISIBLE, visibility(activity, R.id.box_settings));
        assertTrue(LocalePrefs.isOnboardingDone());
        assertEquals(OverlayService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        MainActivity again = launch().get();
        assertEquals(View.VISIBLE, visibility(again, R.id.box_working));
        assertEquals(View.VISIBLE, visibility(again, R.id.box_settings));
        assertEquals(View.GONE, visibility(again, R.id.box_welcome));
        assertEquals(View.GONE, visibility(again, R.id.box_tutorial));
    }
}
