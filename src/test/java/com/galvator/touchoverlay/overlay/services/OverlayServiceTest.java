/*
 * Tests OverlayService through what a user can reach. MainActivity is launched past its what's-new
 * dialog, the service is then built or started, and its overlay root view and window layout params
 * are read. Clicks, long clicks and hand-made MotionEvents go to the overlay views, and the main
 * looper is idled after each so posted work has run before the asserts. Results come from the
 * service's state getters, view visibility, Robolectric's records of global actions, started
 * activities and torch mode, and from LocalePrefs. LocalePrefs also carries the button's saved
 * position from one service instance to the next.
 */
package com.galvator.touchoverlay.overlay.services;

import static android.accessibilityservice.AccessibilityService.*;
import static com.galvator.touchoverlay.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galvator.touchoverlay.MainActivity;
import com.galvator.touchoverlay.R;
import com.galvator.touchoverlay.prefs.LocalePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

/**
 * OverlayService as Android runs it: started by MainActivity, created, then connected as an
 * enabled accessibility service.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    /**
     * Set by startOverlay, or directly by tests that build the service themselves.
     */
    private OverlayService service;
    private View overlay;

    @Before
    public void setUp() throws Exception {
        newProcess();
        grantAll();
    }

    private void startOverlay() throws Exception {
        launchPastWhatsNew();
        // startAndConnectOverlay hands back a service that is already connected, so the float
        // button is visible.
        service = startAndConnectOverlay();
        overlay = overlayView(service);
    }

    private void tap(int id) {
        overlay.findViewById(id).performClick();
        // Idling runs anything the click posted to the main looper before the test checks state.
        idle();
    }

    private boolean shown(int id) {
        return overlay.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<Integer> globalActions() {
        // Robolectric keeps every performGlobalAction call, so the tests check contains rather
        // than order.
        return shadowOf(service).getGlobalActionsPerformed();
    }

    private WindowManager.LayoutParams params() {
        // These are the overlay window's params, and x and y are its position on screen.
        return (WindowManager.LayoutParams) overlay.getLayoutParams();
    }

    private void touch(int action, float x, float y) {
        // Coordinates are handed to the float button as given. The window moves by their change
        // from the ACTION_DOWN point.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        overlay.findViewById(R.id.iv_overlay_float_button).dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    @Test
    public void floatButtonShowsOnceConnectedAndTapsCycleTheControls() throws Exception {
        launchPastWhatsNew();
        Intent started = shadowOf(app()).getNextStartedService();
        // Only create runs, so the overlay view exists but stays GONE until onServiceConnected.
        service = Robolectric.buildService(OverlayService.class, started).create().get();
        overlay = overlayView(service);
        assertEquals(View.GONE, overlay.getVisibility());
        service.onServiceConnected();
        assertTrue(service.isOverlayVisible());
        assertTrue(shown(R.id.iv_overlay_float_button));
        assertFalse(service.isMainControlsShown() || service.isMenuShown());

        // Successive taps cycle closed → main controls → menu → main controls.
        tap(R.id.iv_overlay_float_button);
        assertTrue(service.isMainControlsShown());
        // The torch stays hidden here because no flash feature or camera is registered, unlike in
        // mainControlsRunTheirActions.
        assertFalse(shown(R.id.tv_overlay_torch));
        tap(R.id.iv_overlay_float_button);
        assertTrue(service.isMenuShown());
        assertFalse(service.isMainControlsShown());
        tap(R.id.iv_overlay_float_button);
        assertTrue(service.isMainControlsShown());
        assertFalse(service.isMenuShown());

        // A down at (1,1) on the overlay root, away from the button, closes whichever panel is
        // open.
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        overlay.dispatchTouchEvent(outside);
        assertFalse(service.isMainControlsShown() || service.isMenuShown());

        // A long press hides the whole overlay.
        overlay.findViewById(R.id.iv_overlay_float_button).performLongClick();
        assertFalse(service.isOverlayVisible());
    }

    @Test
    public void connectingWithoutOverlayPermissionShowsNothingAndKeepsTheSettingsWorking() throws Exception {
        // Drawing over other apps is refused, so connecting must leave the overlay hidden. The
        // settings controls must still work and must not make it visible.
        ShadowSettings.setCanDrawOverlays(false);
        LocalePrefs.setOnboardingDone(true);
        MainActivity activity = launchPastWhatsNew();
        service = Robolectric.buildService(OverlayService.class).create().get();
        service.onServiceConnected();
        assertFalse(service.isOverlayVisible());

        activity.findViewById(R.id.chk_settings_use_alpha).performClick();
        assertTrue(LocalePrefs.isAlphaEnabled());
        activity.findViewById(R.id.btn_settings_show_hide_overlay_button).performClick();
        assertFalse(service.isOverlayVisible());
    }

    @Test
    public void mainControlsRunTheirActions() throws Exception {
        // Declaring a flash feature and camera "0" makes the torch control appear and gives the
        // CameraManager shadow a torch to switch on and off.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = app().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        startOverlay();

        tap(R.id.iv_overlay_float_button);
        assertTrue(shown(R.id.tv_overlay_torch));
        tap(R.id.tv_overlay_torch);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // The torch holds the controls open, so it can be turned off again.
        tap(R.id.tv_overlay_torch);
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        // The torch left the controls open, so lock needs no extra tap. The other actions close
        // them, hence the float-button tap before each one.
        tap(R.id.tv_overlay_lock);
        assertTrue(globalActions().contains(GLOBAL_ACTION_LOCK_SCREEN));
        tap(R.id.iv_overlay_float_button);
        tap(R.id.tv_overlay_back);
        assertTrue(globalActions().contains(GLOBAL_ACTION_BACK));
        tap(R.id.iv_overlay_float_button);
        tap(R.id.tv_overlay_settings);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        tap(R.id.iv_overlay_float_button);
        tap(R.id.tv_overlay_home);
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        tap(R.id.iv_overlay_float_button);
        tap(R.id.tv_overlay_recent);
        // Robolectric accepts any started intent by default, so recents is seen as an activity
        // start in com.android.systemui.
        assertEquals("com.android.systemui", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());

        // With checkActivities on, starting an intent that no activity resolves fails, and recents
        // must then fall back to GLOBAL_ACTION_RECENTS.
        shadowOf(app()).checkActivities(true);
        tap(R.id.iv_overlay_float_button);
        tap(R.id.tv_overlay_recent);
        assertTrue(globalActions().contains(GLOBAL_ACTION_RECENTS));
    }

    @Test
    public void lockAndBackAskForTheMissingPermission() throws Exception {
        startOverlay();
        // Without device admin, lock must show a dialog asking for it instead of locking. Clearing
        // the enabled accessibility services does the same for back.
        app().getSystemService(DevicePolicyManager.class).removeActiveAdmin(new ComponentName(app(), OverlayAdminReceiver.class));
        tap(R.id.iv_overlay_float_button);
        tap(R.id.tv_overlay_lock);
        assertFalse(globalActions().contains(GLOBAL_ACTION_LOCK_SCREEN));
        assertEquals(app().getString(R.string.mai_ui_activate_phone_admin_right), dialogMessage());

        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        tap(R.id.iv_overlay_float_button);
        tap(R.id.tv_overlay_back);
        assertFalse(globalActions().contains(GLOBAL_ACTION_BACK));
        assertEquals(app().getString(R.string.main_ui_activate_accesibility), dialogMessage());
    }

    private static String dialogMessage() {
        // Reads the AlertDialog message text of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void menuRunsItsActions() throws Exception {
        startOverlay();
        // Robolectric's audio shadow does not show adjustVolume, so the volume buttons are only
        // seen to run and close the menu.
        int[] buttons = {R.id.tv_overlay_menu_capture, R.id.tv_overlay_menu_power, R.id.tv_overlay_vol_up,
                R.id.tv_overlay_vol_down, R.id.tv_overlay_menu_options};
        // Each menu action closes the menu, so every round taps the float button twice to reach
        // the menu again.
        for (int button : buttons) {
            tap(R.id.iv_overlay_float_button);
            tap(R.id.iv_overlay_float_button);
            assertTrue(shown(button));
            tap(button);
            assertFalse(service.isMenuShown());
        }
        assertTrue(globalActions().contains(GLOBAL_ACTION_TAKE_SCREENSHOT));
        assertTrue(globalActions().contains(GLOBAL_ACTION_POWER_DIALOG));
        // The options button is the one that starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        tap(R.id.iv_overlay_float_button);
        tap(R.id.iv_overlay_float_button);
        tap(R.id.tv_overlay_menu_hide);
        assertFalse(service.isOverlayVisible());
    }

    @Test
    public void controlsCollapseAfterAnActionOnlyWhenAllowed() throws Exception {
        startOverlay();
        tap(R.id.iv_overlay_float_button);
        // By default an action closes the controls. Once setHideOverlayAllowed(false) is set, they
        // stay open after the same action.
        tap(R.id.tv_overlay_home);
        assertFalse(service.isMainControlsShown());

        LocalePrefs.setHideOverlayAllowed(false);
        tap(R.id.iv_overlay_float_button);
        tap(R.id.tv_overlay_home);
        assertTrue(service.isMainControlsShown());
    }

    @Test
    public void dragMovesSnapsToTheNearerSideAndIsKept() throws Exception {
        startOverlay();
        // Worked example: down at (200,200), then (203,203) stays within the touch slop. (100,300)
        // moves the window by (-100,+100).
        int startX = params().x, startY = params().y;
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 203, 203);
        assertEquals("a move within the slop is a tap", startX, params().x);
        touch(MotionEvent.ACTION_MOVE, 100, 300);
        assertEquals(startX - 100, params().x);
        assertEquals(startY + 100, params().y);
        // Far moves are clamped to a 10 px margin: screenWidth minus the button width minus 10 on
        // the right, and 10 on the left.
        touch(MotionEvent.ACTION_MOVE, 5000, 300);
        assertEquals(OverlayService.screenWidth - overlay.getWidth() - 10, params().x);
        touch(MotionEvent.ACTION_MOVE, -5000, 300);
        assertEquals(10, params().x);
        touch(MotionEvent.ACTION_MOVE, 0, 300);
        // Released 200 px left of the start it snaps to the left margin of 10, and that position
        // is saved.
        touch(MotionEvent.ACTION_UP, 0, 300);
        assertEquals("snapped to the left side", 10, params().x);
        assertEquals(10, LocalePrefs.getSavedPosition().x);
        assertEquals(startY + 100, LocalePrefs.getSavedPosition().y);

        service.onDestroy();
        // A service created after onDestroy must place the button at the saved position.
        OverlayService again = Robolectric.buildService(OverlayService.class).create().get();
        WindowManager.LayoutParams restored = (WindowManager.LayoutParams) overlayView(again).getLayoutParams();
        assertEquals(10, restored.x);
        assertEquals(startY + 100, restored.y);
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void dragInLandscapeStaysAboveTheBottomEdge() throws Exception {
        startOverlay();
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 5000);
        // At Robolectric's default density 320 dp is 320 px, so y is clamped to the screen height
        // minus the button height minus 10.
        assertEquals(320 - overlay.getHeight() - 10, params().y);
    }

    @Test
    public void floatAnywhereKeepsTheDropPoint() throws Exception {
        LocalePrefs.setFloatAnywhere(true);
        startOverlay();
        int startX = params().x;
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 0, 300);
        touch(MotionEvent.ACTION_UP, 0, 300);
        // With float-anywhere on there is no snap, so the release keeps startX - 200 and saves it.
        assertEquals(startX - 200, params().x);
        assertEquals(startX - 200, LocalePrefs.getSavedPosition().x);
    }

    @Test
    public void hintAdvancesOnTapUntilDone() throws Exception {
        startOverlay();
        // The first opening of the main controls shows the hint. Three clicks step through
        // tuto_text_1 to 3, then hide it and mark the tutorial done, so later openings skip it.
        tap(R.id.iv_overlay_float_button);
        TextView hint = overlay.findViewById(R.id.tv_overlay_tutorial_touch_to_continue);
        assertTrue(hint.isShown());
        assertEquals(app().getString(R.string.tuto_text_1), hint.getText().toString());
        hint.performClick();
        assertEquals(app().getString(R.string.tuto_text_2), hint.getText().toString());
        hint.performClick();
        assertEquals(app().getString(R.string.tuto_text_3), hint.getText().toString());
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());
        assertTrue(LocalePrefs.isTutorialDone());

        tap(R.id.iv_overlay_float_button);
        tap(R.id.iv_overlay_float_button);
        assertTrue(service.isMainControlsShown());
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void collapsedButtonTakesTheAlphaOnlyWhenUseAlphaIsOn() throws Exception {
        LocalePrefs.setAlphaEnabled(true);
        // With use-alpha on, the collapsed button starts at the saved alpha of 0.4.
        LocalePrefs.saveOverlayAlpha(0.4f);
        startOverlay();
        assertEquals(0.4f, overlay.getAlpha(), 0.001f);

        LocalePrefs.setAlphaEnabled(false);
        // With use-alpha off, applying 1f must leave the button fully opaque.
        service.setOverlayAlpha(1f);
        assertEquals(1f, overlay.getAlpha(), 0.001f);
    }
}
