/*
 * Helpers that let the Robolectric tests play the host. A test resets static state, sets grants on
 * the shadow system services that the app's checks read, and launches MainActivity the way the
 * launcher does. Where the overlay matters, it then builds and connects OverlayService, reaching
 * private members through reflection. Work posted to the main looper runs only when idle drains
 * it, so helpers end their actions with idle before callers assert.
 */
package com.galvator.touchoverlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.galvator.touchoverlay.overlay.services.OverlayAdminReceiver;
import com.galvator.touchoverlay.overlay.services.OverlayService;
import com.galvator.utils.DeviceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.ui.HelpDialog;
import app.ui.UpdateDialog;
import app.ui.WhatsNewDialog;

/**
 * Plays the host's part for the tests: launches the app as the launcher does, lets the system
 * screens grant permissions, creates and connects OverlayService as Android does.
 */
public class AppTestSupport {

    /**
     * Robolectric keeps the app's static fields between tests, so the singletons go back to a
     * new process's state. The network is off unless a test turns it on.
     */
    public static void newProcess() throws Exception {
        // Fields are found by name through reflection. If any of them is renamed in the app, this
        // throws NoSuchFieldException and every test's setup fails.
        setStatic(MainActivity.class, "instance", null);
        setStatic(OverlayService.class, "instance", null);
        setStatic(UpdateDialog.class, "instance", null);
        setStatic(WhatsNewDialog.class, "instance", null);
        setStatic(HelpDialog.class, "instance", null);
        setStatic(DeviceHelper.class, "adminInitialized", false);
        setStatic(DeviceHelper.class, "flashlightOn", false);
        setStatic(DeviceHelper.class, "toast", null);
        // With no active network, connectivity checks see no connection unless a test sets one.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ActivityController<MainActivity> launch() {
        // The launcher intent has the MAIN action and LAUNCHER category. setup then drives create,
        // start, post-create, resume and visible in order.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Launches and closes the what's-new dialog that a first start shows.
     */
    public static MainActivity launchPastWhatsNew() {
        MainActivity activity = launch().get();
        // On a first start the last dialog shown is the what's-new dialog; if no dialog was shown,
        // this call throws.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so tests can assert that nothing is on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    public static void grantAdmin() {
        // Marks the receiver active in the shadow DevicePolicyManager, as if the user had accepted
        // the add-admin screen.
        shadowOf(app().getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app(), OverlayAdminReceiver.class));
    }

    public static void grantAccessibility() {
        // Sets both the manager's enabled flag and the secure setting's entry, in the
        // package/class form that setting uses, so either check finds the service on.
        shadowOf(app().getSystemService(AccessibilityManager.class)).setEnabled(true);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app().getPackageName() + "/" + OverlayService.class.getName());
    }

    public static void grantAll() {
        grantOverlay();
        grantAdmin();
        grantAccessibility();
    }

    /**
     * Creates the service that MainActivity started, then connects it as the system connects an
     * enabled accessibility service.
     */
    public static OverlayService startAndConnectOverlay() throws Exception {
        // Takes, and removes from the queue, the intent MainActivity used to start the service.
        Intent started = shadowOf(app()).getNextStartedService();
        OverlayService service = Robolectric.buildService(OverlayService.class, started).create().get();
        // AccessibilityService declares onServiceConnected as protected, so it is invoked through
        // reflection after create, in the order the system follows.
        Method connected = OverlayService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        idle();
        return service;
    }

    public static View overlayView(OverlayService service) throws Exception {
        Field field = OverlayService.class.getDeclaredField("overlayView");
        field.setAccessible(true);
        return (View) field.get(service);
    }

    /**
     * Passing null as the instance works only for static fields; an instance field makes set
     * throw.
     */
    public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
