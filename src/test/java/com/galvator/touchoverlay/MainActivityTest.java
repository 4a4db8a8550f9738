/*
 * Drives MainActivity end to end under Robolectric. Each test starts from a reset process, grants
 * what it needs, launches, and then clicks views. It checks which boxes are visible and inspects
 * the intents, dialogs, stored preferences and OverlayService state that result. System-screen
 * trips are played as pause, grant, then resume. A second launch within one test keeps the stored
 * preferences, which is how the relaunch checks see saved settings.
 */
package com.galvator.touchoverlay;

import static com.galvator.touchoverlay.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.galvator.touchoverlay.overlay.services.OverlayService;
import com.galvator.touchoverlay.prefs.LocalePrefs;
import com.galvator.utils.DeviceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.ui.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so singletons left by the previous test cannot leak into this
        // one.
        newProcess();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void click(Activity activity, int id) {
        // performClick runs the listener synchronously; idle then runs whatever the listener
        // posted.
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The user leaves for a system screen, grants there, and comes back.
     */
    private static void comeBack(ActivityController<MainActivity> controller, Runnable grant) {
        // Stopping, granting, then restarting and resuming reproduces the lifecycle of a real trip
        // to a settings screen, so the activity's return callbacks see the new grant.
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
        // Four pages: three permission pages and a final one, with one indicator dot per page.
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(4, dots.getChildCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.indicator_active,
                shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

        // With the page's permission missing, Next opens the system screen and leaves the pager in
        // place. Only a Next after granting moves on.
        click(activity, R.id.btn_tutor_next);
        ShadowActivity.IntentForResult overlay = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(0, pager.getCurrentItem());
        comeBack(controller, AppTestSupport::grantOverlay);
        // The overlay screen was started for a result, so the result is also delivered once the
        // activity is back, as the system would do.
        shadow.receiveResult(overlay.intent, Activity.RESULT_OK, null);
        idle();

        click(activity, R.id.btn_tutor_next);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.indicator_active,
                shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        // Clears earlier started activities, so the next read returns the intent started by this
        // click.
        shadowOf(app()).clearNextStartedActivities();
        click(activity, R.id.btn_tutor_next);
        // This literal is the value of DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.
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
        // Clears the queue, so the check below sees only the service started by the get-started
        // click.
        shadowOf(app()).clearStartedServices();
        click(activity, R.id.btn_tutor_next);
        assertEquals(View.VISIBLE, visibility(activity, R.id.box_working));
        assertEquals(View.VISIBLE, visibility(activity, R.id.box_settings));
        assertTrue(LocalePrefs.isOnboardingDone());
        assertEquals(OverlayService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Only the request is checked; no answer is simulated.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.getLastRequestedPermission().requestedPermissions[0]);

        // The stored onboarding flag makes a new launch skip the welcome and tutorial.
        MainActivity again = launch().get();
        assertEquals(View.VISIBLE, visibility(again, R.id.box_working));
        assertEquals(View.VISIBLE, visibility(again, R.id.box_settings));
        assertEquals(View.GONE, visibility(again, R.id.box_welcome));
        assertEquals(View.GONE, visibility(again, R.id.box_tutorial));
    }

    @Test
    public void pageChangePullsBackToTheFirstMissingPermission() {
        MainActivity activity = launchPastWhatsNew();
        ViewPager2 pager = activity.findViewById(R.id.vp2_tutor_container);
        // A page change while permissions are missing is pulled back to the first page without
        // one. With nothing granted, a move to 2 lands on 0; with only the overlay granted, a move
        // to 3 lands on 1.
        pager.setCurrentItem(2);
        idle();
        assertEquals(0, pager.getCurrentItem());

        grantOverlay();
        pager.setCurrentItem(3);
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(pager.isUserInputEnabled());
    }

    @Test
    public void continueShowsTheOverlayAndLeavesOnlyWithAllPermissions() throws Exception {
        grantOverlay();
        grantAdmin();
        LocalePrefs.setOnboardingDone(true);
        MainActivity activity = launchPastWhatsNew();
        OverlayService service = startAndConnectOverlay();
        // The overlay is hidden first, so the check after the first click shows that Continue did
        // not bring it back without accessibility.
        service.setOverlayShown(false);
        click(activity, R.id.btn_working_continue);
        // Without accessibility, Continue keeps the activity open. Once accessibility is granted,
        // the same click shows the overlay and finishes the activity.
        assertFalse(activity.isFinishing());
        assertFalse(service.isOverlayVisible());

        grantAccessibility();
        click(activity, R.id.btn_working_continue);
        assertTrue(service.isOverlayVisible());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void continueLeavesBeforeTheOverlayServiceIsCreated() {
        grantAll();
        LocalePrefs.setOnboardingDone(true);
        MainActivity activity = launchPastWhatsNew();
        // No service has been created or connected here, yet Continue must still finish the
        // activity.
        click(activity, R.id.btn_working_continue);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vietnameseIsStoredAndLaterShowsTheScreenInVietnamese() {
        MainActivity activity = launchPastWhatsNew();
        click(activity, R.id.rb_settings_localization_vi);
        // The English button's listener, fired with false as it is unchecked, must not win.
        assertEquals("vi", LocalePrefs.getLanguage());
        // Storing a language brings up a restart dialog; its negative button is what recreates the
        // activity.
        AlertDialog restart = (AlertDialog) latestDialog();
        assertEquals(activity.getString(R.string.plz_restart),
                ((TextView) restart.findViewById(android.R.id.message)).getText().toString());

        restart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Recreation replaces the activity the test holds, so the new one is read from the static
        // field.
        MainActivity recreated = MainActivity.instance;
        assertNotSame(activity, recreated);
        // The accept button's label in Vietnamese shows the stored language is applied when the
        // activity is created, both after recreation and on a fresh launch.
        assertEquals("Đồng ý", ((Button) recreated.findViewById(R.id.btn_accept_proceed)).getText().toString());

        MainActivity relaunched = launch().get();
        assertEquals("Đồng ý", ((Button) relaunched.findViewById(R.id.btn_accept_proceed)).getText().toString());
        assertTrue(((RadioButton) relaunched.findViewById(R.id.rb_settings_localization_vi)).isChecked());
    }

    @Test
    public void linksOpenTheirPages() {
        MainActivity activity = launchPastWhatsNew();
        int[] views = {R.id.tv_settings_localization_go, R.id.tv_settings_legal_pp, R.id.tv_settings_legal_tou,
                R.id.tv_settings_about_us_more_apps, R.id.btn_settings_review};
        // Each entry is the expected prefix of the address opened by the view at the same index;
        // anything after that prefix is allowed.
        String[] addresses = {"https://docs.google.com/spreadsheets/", "https://vendor.example/policy/privacy",
                "https://vendor.example/policy/terms", DeviceHelper.getDeveloperUrl(),
                "market://details?id=" + AppConfig.packageName};
        for (int i = 0; i < views.length; i++) {
            click(activity, views[i]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // The opened address is the assertion message, so a failure shows what was actually
            // opened.
            assertTrue(intent.getDataString(), intent.getDataString().startsWith(addresses[i]));
        }
    }

    @Test
    public void overlaySettingsReachTheOverlayAndAreKept() throws Exception {
        grantAll();
        LocalePrefs.setOnboardingDone(true);
        MainActivity activity = launchPastWhatsNew();
        OverlayService service = startAndConnectOverlay();

        // The stored default is true, so the box starts checked and one click turns it off.
        click(activity, R.id.chk_settings_allow_hide_overlay);
        assertFalse(LocalePrefs.isHideOverlayAllowed());
        click(activity, R.id.chk_settings_use_alpha);
        assertTrue(LocalePrefs.isAlphaEnabled());
        ((SeekBar) activity.findViewById(R.id.sb_settings_use_alpha_percent)).setProgress(30);
        idle();
        assertEquals("30%", ((TextView) activity.findViewById(R.id.tv_settings_use_alpha_percent)).getText().toString());
        assertEquals(0.3f, overlayView(service).getAlpha(), 0.001f);
        assertEquals(0.3f, LocalePrefs.getAlphaValue(), 0.001f);

        TextView floatAnywhere = activity.findViewById(R.id.tv_settings_float_anywhere);
        // startsWith allows more text after the on/off state.
        assertTrue(floatAnywhere.getText().toString().startsWith("Float anywhere: Off"));
        click(activity, R.id.btn_settings_float_anywhere);
        assertTrue(floatAnywhere.getText().toString().startsWith("Float anywhere: On"));
        assertTrue(LocalePrefs.isFloatAnywhere());

        // The same button toggles visibility: the first click hides the overlay and the second
        // shows it again.
        click(activity, R.id.btn_settings_show_hide_overlay_button);
        assertFalse(service.isOverlayVisible());
        click(activity, R.id.btn_settings_show_hide_overlay_button);
        assertTrue(service.isOverlayVisible());

        // The relaunched activity fills its controls from LocalePrefs; for example, the stored 0.3
        // comes back as progress 30.
        MainActivity relaunched = launch().get();
        assertFalse(((CheckBox) relaunched.findViewById(R.id.chk_settings_allow_hide_overlay)).isChecked());
        assertTrue(((CheckBox) relaunched.findViewById(R.id.chk_settings_use_alpha)).isChecked());
        assertEquals(30, ((SeekBar) relaunched.findViewById(R.id.sb_settings_use_alpha_percent)).getProgress());
    }

    @Test
    public void permissionRowsShowTheStateAndOpenTheSystemScreens() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        TextView overlay = activity.findViewById(R.id.tv_settings_permissions_overlay);
        TextView admin = activity.findViewById(R.id.tv_settings_permissions_admin);
        TextView accessibility = activity.findViewById(R.id.tv_settings_permissions_accessibility);
        // With nothing granted, every row reads Off. The overlay row updates from the activity
        // result alone, while the other two update when the activity returns to the foreground.
        assertEquals("Overlay: Off", overlay.getText().toString());
        assertEquals("Phone admin: Off", admin.getText().toString());
        assertEquals("Accessibility: Off", accessibility.getText().toString());

        click(activity, R.id.tv_settings_permissions_overlay);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        grantOverlay();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("Overlay: On", overlay.getText().toString());

        click(activity, R.id.tv_settings_permissions_admin);
        assertEquals("android.app.action.ADD_DEVICE_ADMIN", shadowOf(app()).getNextStartedActivity().getAction());
        click(activity, R.id.tv_settings_permissions_accessibility);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        comeBack(controller, () -> {
            grantAdmin();
            grantAccessibility();
        });
        assertEquals("Phone admin: On", admin.getText().toString());
        assertEquals("Accessibility: On", accessibility.getText().toString());
    }

    @Test
    public void uninstallRemovesAdminAndOpensTheAppSettings() {
        // Admin is made active first, so the test can see the uninstall path remove it.
        grantAdmin();
        MainActivity activity = launchPastWhatsNew();
        click(activity, R.id.btn_settings_uninstall);
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertEquals(activity.getString(R.string.are_you_sure_uninstall),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming must deactivate admin before the app details open, since Android blocks
        // uninstalling an app whose device admin is active.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(DeviceHelper.isAdminActive());
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is addressed with a package: URI for this app.
        assertEquals("package:" + activity.getPackageName(), details.getDataString());
    }

    @Test
    public void shareSendsTheTextWithTheStoreLink() {
        MainActivity activity = launchPastWhatsNew();
        click(activity, R.id.btn_settings_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith(DeviceHelper.getStoreUrl()));
        // No @APP_LINK token may remain in the text, and the text must end with the store link.
        assertFalse(text.contains("@APP_LINK"));
    }

    @Test
    public void whatsNewShowsOncePerVersionAndFromSettings() {
        // The first launch shows what's new; the second shows no dialog, yet the settings entry
        // still opens it on demand.
        launch();
        assertTrue(dialogText().startsWith("What's new"));
        latestDialog().dismiss();

        MainActivity again = launch().get();
        assertNull(latestDialog());
        click(again, R.id.tv_settings_whatnews);
        assertTrue(dialogText().startsWith("What's new"));
    }

    @Test
    public void helpShowsTheHelpText() {
        MainActivity activity = launchPastWhatsNew();
        click(activity, R.id.tv_settings_help);
        assertTrue(dialogText().startsWith("Help"));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        MainActivity activity = launchPastWhatsNew();
        // The expected label has two spaces between the name and the version.
        assertEquals("TouchOverlay  v1.0_1",
                ((TextView) activity.findViewById(R.id.tv_settings_about_us_app_name_version)).getText().toString());
    }

    private static String dialogText() {
        // Both the what's-new and help dialogs are read through tv_wn_body, so both must contain a
        // view with that id.
        return ((TextView) latestDialog().findViewById(R.id.tv_wn_body)).getText().toString();
    }
}
