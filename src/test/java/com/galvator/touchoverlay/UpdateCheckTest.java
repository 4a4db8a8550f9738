/*
 * Tests the update check that runs when the app starts. Each test starts VersionServer on a free
 * loopback port with a minimum and a latest version and points the static
 * ServiceUrls.versionCheckUrl at it. It can also mark a Wi-Fi network as active, then launches
 * MainActivity and polls the main looper until the update dialog shows or a wait runs out. With
 * the app at 1.0, the server's dotted-number comparison works like this: minimum 1.0 and latest
 * 1.1 give "optional", minimum 1.0.1 gives "required", and 0.9/1.0 gives "none". tearDown puts the
 * URL back and stops the server.
 */
package com.galvator.touchoverlay;

import static com.galvator.touchoverlay.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import app.ui.ServiceUrls;
import versionservice.VersionServer;

/**
 * The update check at start, against the stand-in version service on a loopback port. The app's
 * version is 1.0.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    /**
     * Captured when the test object is built so that tearDown can restore the static URL. Without
     * that, the next test would start out pointing at this test's stopped port.
     */
    private final String defaultUrl = ServiceUrls.versionCheckUrl;

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    @After
    public void tearDown() {
        ServiceUrls.versionCheckUrl = defaultUrl;
        // server is still null when a test fails before VersionServer.start returns.
        if (server != null)
            server.stop(0);
    }

    /**
     * The update dialog, among the dialogs shown (the first start also shows what's new).
     */
    private static AlertDialog updateDialog() {
        // getShownDialogs can still hold dismissed dialogs, so isShowing filters those out. The
        // tv_nvs_body view tells the update dialog apart from the what's-new dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.tv_nvs_body) != null)
                return (AlertDialog) dialog;
        // A null result is what noUpdateShowsNothing and offlineAsksNothing assert.
        return null;
    }

    /**
     * Starts the version service, launches the app and waits for the update dialog, if any comes.
     */
    private MainActivity launchAgainst(String minimum, String latest, boolean online, long waitMillis) throws Exception {
        // Port 0 lets the system choose a free port, which is read back on the next line to build
        // the URL.
        server = VersionServer.start(0, minimum, latest);
        ServiceUrls.versionCheckUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/checkversion.php";
        // When online is false no network is set, and offlineAsksNothing expects no dialog even
        // though 9.0 would be an update.
        if (online) {
            shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        controller = launch();
        MainActivity activity = controller.get();
        // The answer arrives asynchronously, so the loop sleeps and idles the main looper until
        // the dialog appears or waitMillis passes. Tests that expect nothing pass a short wait,
        // which only bounds how long they look.
        for (long end = System.currentTimeMillis() + waitMillis; updateDialog() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        return activity;
    }

    private static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void optionalUpdateShowsLaterAndOkAndNotifies() throws Exception {
        // 1.0 is not below the minimum 1.0 but is below the latest 1.1, so the answer is
        // "optional".
        launchAgainst("1.0", "1.1", true, 10000);
        AlertDialog dialog = updateDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_nvs_body)).getText().toString()
                .startsWith("A new version of TouchOverlay is available."));
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals("New version available!", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // The negative button (Later) must dismiss the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void updateDialogComesBackOnARecreatedScreen() throws Exception {
        launchAgainst("1.0", "1.1", true, 10000);
        // recreate destroys the activity and builds a new one. The loop waits for a second
        // notification, which shows that a second check has answered.
        controller.recreate();
        for (long end = System.currentTimeMillis() + 10000; notifications().size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        // A Dialog wraps its context in a theme wrapper, so the base context identifies which
        // activity instance shows it. It must be the recreated one.
        assertSame(controller.get(), ((ContextWrapper) updateDialog().getContext()).getBaseContext());
    }

    @Test
    public void requiredUpdateHasNoLaterAndOkOpensTheStore() throws Exception {
        // 1.0 is below the minimum 1.0.1, so the answer is "required".
        MainActivity activity = launchAgainst("1.0.1", "2.0", true, 10000);
        AlertDialog dialog = updateDialog();
        assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(1, notifications().size());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric records started intents instead of launching them, so the store link can be
        // inspected here.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
    }

    @Test
    public void noUpdateShowsNothing() throws Exception {
        // 1.0 is below neither 0.9 nor 1.0, so the answer is "none".
        launchAgainst("0.9", "1.0", true, 1500);
        assertNull(updateDialog());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void offlineAsksNothing() throws Exception {
        launchAgainst("1.0", "9.0", false, 1500);
        assertNull(updateDialog());
        assertTrue(notifications().isEmpty());
    }
}
