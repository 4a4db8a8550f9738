/*
 * Static helpers for a touch overlay app: they launch system screens (home, recents, settings, app
 * details, store pages), drive the flashlight, manage device admin and lock the screen, and check
 * overlay, admin, accessibility and network state. Every call goes through FrameworkApplication's
 * application context, or its main activity for screens opened from the UI. Flashlight state lives
 * in static fields, and the legacy camera is only opened below Android M. Admin calls go through
 * initAdmin, which lazily builds the policy manager and receiver component they all share.
 */
package com.galvator.utils;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.ui.AppConfig;

import com.galvator.touchoverlay.MainActivity;
import com.galvator.touchoverlay.R;
import com.galvator.touchoverlay.overlay.services.OverlayAdminReceiver;
import com.galvator.touchoverlay.overlay.services.OverlayService;

import java.lang.reflect.Method;

public class DeviceHelper {

    /**
     * Set only by the methods in this class, so it tracks what they last did, not the real torch
     * state; turnOnFlashlight returns early while it is true.
     */
    private static boolean flashlightOn = false;
    /**
     * Guard for initAdmin, so the policy manager and admin component are built once and then
     * reused.
     */
    private static boolean adminInitialized = false;
    private static DevicePolicyManager devicePolicyManager;
    private static ComponentName adminComponent;
    /**
     * Legacy camera handle, opened only below Android M and released and set to null by
     * turnOffFlashlight.
     */
    private static Camera camera;
    private static Camera.Parameters cameraParameters;
    /**
     * One shared Toast, so a new message replaces the visible one rather than queuing behind it.
     */
    private static Toast toast;

    /**
     * The new-task flag is needed because the home intent is started from the application context,
     * not an activity; any failure is only logged.
     */
    public static void goHome()
    {
        try {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            FrameworkApplication.getAppContext().startActivity(intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when the reflection route and all three SystemUI intents fail; below
     * Android O a successful reflective call returns true at once.
     */
    public static boolean toggleRecentApps() {

        boolean result = true;
        try {
            // Reaches the hidden ServiceManager by reflection to get the raw "statusbar" binder;
            // any missing class or method throws and drops to the intents below.
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            IBinder statusBarBinder = (IBinder) getService.invoke(serviceManagerClass, "statusbar");
            Class statusBarClass = Class.forName(statusBarBinder.getInterfaceDescriptor());
            // Takes the first nested class of the interface named by the binder's descriptor and
            // calls its static asInterface to get a callable proxy.
            Object statusBarObject = statusBarClass.getClasses()[0].getMethod("asInterface", IBinder.class).invoke(null, new Object[] {statusBarBinder});
            Method toggleRecentApps = statusBarClass.getMethod("toggleRecentApps");
            toggleRecentApps.setAccessible(true);
            toggleRecentApps.invoke(statusBarObject);
            if(SdkVersion.getSdkVersion() < Build.VERSION_CODES.O)
                return true;
            else
            {
                // Force the fallback intents below on Android O and later
                String s = null;
                s.charAt(0);
                return false;
            }

        } catch (Exception e) {
            // Reached on any reflection failure and on the forced exception, so control always
            // falls through to the intent chain.
            e.printStackTrace();
        }
        try
        {
            // Each of the three SystemUI recents intents is tried only if the one before it
            // throws, most often because that activity does not exist on the device.
            Intent recentsIntent = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
            ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
            recentsIntent.setComponent(recents);
            recentsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            FrameworkApplication.getAppContext().startActivity(recentsIntent);
        }
        catch(Exception e1)
        {
            e1.printStackTrace();
            try
            {
                Intent recentsIntent = new Intent("action_toggle_recents_activity");
                ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recents.RecentsActivity");
                recentsIntent.setComponent(recents);
                recentsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FrameworkApplication.getAppContext().startActivity(recentsIntent);
            }
            catch(Exception e2)
            {
                e2.printStackTrace();
                try
                {
                    Intent intent = new Intent("toggleRecentApps");
                    ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recents.Recents");
                    intent.setComponent(recents);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    FrameworkApplication.getAppContext().startActivity(intent);
                }
                catch(Exception e3)
                {
                    e3.printStackTrace();
                    // Only this innermost failure makes the method return false.
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Created lazily with the application context; later calls update the text and show the same
     * instance again.
     */
    public static void showToast(String message)
    {
        if(toast == null)
        {
            toast = Toast.makeText(FrameworkApplication.getAppContext(), message, Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    public static void openSettings(boolean... gotoMainActivity)
    {
        boolean openSettings = false;
        // With no argument the flag stays false and the else branch runs; passing true also gives
        // false.
        if(gotoMainActivity.length > 0)
        {
           openSettings = !(gotoMainActivity[0]);
        }
        try
        {
            if(openSettings) //go to settings activity
            {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FrameworkApplication.getAppContext().startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FrameworkApplication.getAppContext().startActivity(intent);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }



    /**
     * Returns false instead of throwing if the context or package manager call fails.
     */
    public static boolean hasFlashFeature() {
        try
        {
            return FrameworkApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }
        catch(Exception e)
        {
            return false;
        }
    }

    //turn on flashlight
    public static void turnOnFlashlight()
    {
        try {
            PackageManager packageManager = FrameworkApplication.getAppContext().getPackageManager();
            boolean hasFlash = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            // A repeat call while the flag is set does nothing, even if the torch was turned off
            // elsewhere.
            if(flashlightOn)
                return;
            else {
                if (!hasFlash)
                    Toast.makeText(FrameworkApplication.getAppContext(), R.string.mai_ui_not_support_flashlight, Toast.LENGTH_SHORT).show();
                else {
                    // Read before the version branch but used only on the legacy camera path below
                    // Android M.
                    boolean hasCameraPermission = ContextCompat.checkSelfPermission(FrameworkApplication.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        try
                        {
                            CameraManager camManager = (CameraManager)FrameworkApplication.getAppContext().getSystemService(Context.CAMERA_SERVICE);
                            // Uses the first id from the camera list; an empty list throws, the
                            // catch clears the flag, and the method returns without trying the
                            // legacy path.
                            camManager.setTorchMode(camManager.getCameraIdList()[0], true);
                            flashlightOn = true;
                            return;
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            flashlightOn = false;
                            return;
                        }
                    }
                    // Without the CAMERA permission no camera is opened, so the null check below
                    // ends the call silently.
                    if(hasCameraPermission)
                        openCamera();
                    if (camera == null)
                        return;
                    if (cameraParameters == null)
                        return;
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParameters);
                    camera.startPreview();
                    flashlightOn = true;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            flashlightOn = false;
        }
    }

    //open device camera for the legacy flash API
    private static void openCamera()
    {
        // Opens at most one camera; a failure is passed to Log and leaves camera null, which
        // turnOnFlashlight treats as no flash.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && camera == null) {
            try {
                camera = Camera.open();
                cameraParameters = camera.getParameters();
            } catch (RuntimeException ex) {
                Log.logError("Camera Error", ex.getMessage());
            }
        }
    }

    /**
     * If admin is already active it only shows a confirmation toast; otherwise it tries the
     * add-admin screen for this app's receiver, then general security settings, then gives up with
     * a toast.
     */
    public static void activateDeviceAdmin() {
        try
        {
            initAdmin();
            if (isAdminActive()) {
                showToast(FrameworkApplication.getAppContext().getString(R.string.mai_ui_activated_phone_admin_right));
                return;
            } else {
                //alternative, open direct admin activity
                try {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Log.logInfo("HUtils", "Admin mode - try to open directly " + adminComponent);
                    FrameworkApplication.getAppContext().startActivity(intent);
                    Log.logInfo("HUtils", "Admin mode - try to open directly ok!");
                } catch (Exception e) {
                    Log.logInfo("HUtils", "Admin mode - try to open directly. Failed ");
                    e.printStackTrace();
                    try {

                        //Alternative - open via Security Settings activity
                        Intent adminSettings = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        adminSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Log.logInfo("HUtils", "Admin mode - try to open SECURITY instead ");
                        FrameworkApplication.getAppContext().startActivity(adminSettings);
                        Log.logInfo("HUtils", "Admin mode - try to open SECURITY instead ok");
                    } catch (Exception ex) {
                        Log.logInfo("HUtils", "Admin mode - try to open SECURITY instead - Failed ");
                        ex.printStackTrace();
                        // Reached only when both screens failed to start.
                        showToast("Trying to open SECURITY SETTINGS Failed - GIVE UP! Activate it manually, please!");
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * initAdmin must run first, because the manager and component stay null until it does.
     */
    private static void deactivateAdmin()
    {
        initAdmin();
        devicePolicyManager.removeActiveAdmin(adminComponent);
    }
    /**
     * Removes this app as device admin, then opens its app details screen.
     */
    public static void disableAdminAndOpenSettings() {
        deactivateAdmin();
        openAppSettings();
    }
    /**
     * Same fallback chain as activateDeviceAdmin but with no check for active admin, so the
     * add-admin screen opens even when admin is already granted.
     */
    public static void requestDeviceAdmin() {

        try
        {
            initAdmin();
                    try {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Log.logInfo("HUtils", "Admin mode - try to open directly " + adminComponent);
                        FrameworkApplication.getAppContext().startActivity(intent);
                        Log.logInfo("HUtils", "Admin mode - try to open directly ok!");
                    } catch (Exception e) {
                        Log.logInfo("HUtils", "Admin mode - try to open directly. Failed ");
                        e.printStackTrace();
                        try {

                            //Alternative - open via Security Settings activity
                            Intent adminSettings = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                            adminSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Log.logInfo("HUtils", "Admin mode - try to open SECURITY instead ");
                            FrameworkApplication.getAppContext().startActivity(adminSettings);
                            Log.logInfo("HUtils", "Admin mode - try to open SECURITY instead ok");
                        } catch (Exception ex) {
                            Log.logInfo("HUtils", "Admin mode - try to open SECURITY instead - Failed ");
                            ex.printStackTrace();
                            showToast("Trying to open SECURITY SETTINGS Failed - GIVE UP! Activate it manually, please!");
                        }
                    }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Both fields come from the application context, so they remain valid after any activity is
     * destroyed.
     */
    private static void initAdmin() {
        if(!adminInitialized)
        {
            Context appContext = FrameworkApplication.getAppContext();
            devicePolicyManager = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = new ComponentName(appContext, OverlayAdminReceiver.class);
            adminInitialized = true;
        }
    }
    /**
     * Needs accessibility turned on system-wide and OverlayService in the enabled list; either
     * alone returns false.
     */
    public static boolean isAccessibilityActive() {
        final AccessibilityManager am = (AccessibilityManager) FrameworkApplication.getAppContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        if(am != null && am.isEnabled())
        {
            return isOverlayServiceListed();
        }
        return false;
    }
    private static boolean isOverlayServiceListed() {

        String prefString = Settings.Secure.getString(FrameworkApplication.getAppContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is one string of enabled service entries, so a substring test is used; for
        // example "<package>/com.galvator.touchoverlay.overlay.services.OverlayService" must
        // appear in it.
        return !TextUtils.isEmpty(prefString) && prefString.contains(FrameworkApplication.getAppContext().getPackageName() + "/" + OverlayService.class.getName());
    }

    public static boolean isAdminActive(){
        try
        {
            initAdmin();
            return devicePolicyManager.isAdminActive(adminComponent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Below Android M the overlay permission is granted at install, so true is returned without a
     * check.
     */
    public static boolean canDrawOverlays()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(FrameworkApplication.getAppContext()) : true);
    }

    /**
     * Checks run in this order and stop at the first false, so later checks such as initAdmin may
     * not run.
     */
    public static boolean hasAllPermissions() {
        return canDrawOverlays()
                && isAdminActive()
                && isAccessibilityActive();
    }

    //turn off flashlight
    public static void turnOffFlashlight() {
        try
        {
            // When the flag is false the method does nothing, even if a torch is lit.
            if(flashlightOn)
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    try
                    {
                        CameraManager camManager = (CameraManager)FrameworkApplication.getAppContext().getSystemService(Context.CAMERA_SERVICE);
                        camManager.setTorchMode(camManager.getCameraIdList()[0], false);
                        flashlightOn = false;
                    }
                    catch(Exception e)
                    {
                        // On failure the flag stays true, so a later call tries again.
                        e.printStackTrace();
                    }
                }
                else{
                    // Releases the legacy camera and sets it to null so turnOnFlashlight opens a
                    // fresh one; the stored parameters are replaced when that happens.
                    if(camera != null && cameraParameters != null)
                    {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(cameraParameters);
                        camera.stopPreview();
                        camera.setPreviewCallback(null);
                        camera.release();
                        camera = null;
                        flashlightOn = false;
                    }
                }
            }
            else
                return;

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static boolean isFlashlightOn()
    {
        return flashlightOn;
    }

    /**
     * A network that is still connecting counts as connected; no active network gives false.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) FrameworkApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Locks only when admin is active; otherwise it starts the admin activation flow and does not
     * lock in this call.
     */
    public static void lockScreen()
    {
        try {
            initAdmin();
            if (devicePolicyManager.isAdminActive(adminComponent))
                devicePolicyManager.lockNow();
            else {
                activateDeviceAdmin();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Web store link built from AppConfig.packageName; openStorePage uses the market scheme with
     * the same id.
     */
    public static String getStoreUrl() {
        return "https://play.google.com/store/apps/details?id=" + AppConfig.packageName;
    }

    public static String getDeveloperUrl() {
        return "https://play.google.com/store/apps/developer?id=ExampleDeveloper";
    }

    /**
     * Started from the main activity, so it needs a live MainActivity instance.
     */
    public static void openStorePage()
    {
        FrameworkApplication.getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + AppConfig.packageName)));
    }

    public static void openDeveloperPage()
    {
        FrameworkApplication.getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getDeveloperUrl())));
    }

    /**
     * From the main activity no new-task flag is needed; from the application context it is
     * required.
     */
    public static void openAppSettings() {
        if(FrameworkApplication.getMainActivity() != null)
        {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + AppConfig.packageName));
                FrameworkApplication.getMainActivity().startActivity(intent);
            } catch (Exception e) {

                // If the detail screen for this package cannot start, the general application
                // settings list opens; a failure here is not caught.
                Intent i = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                FrameworkApplication.getMainActivity().startActivity(i);
            }
        }
        else{
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + AppConfig.packageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FrameworkApplication.getAppContext().startActivity(intent);
            } catch (Exception e) {

                Intent i = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FrameworkApplication.getAppContext().startActivity(i);
            }
        }
    }

    /**
     * No new-task flag, so it relies on the main activity being available.
     */
    public static void openUrl(final String url)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        FrameworkApplication.getMainActivity().startActivity(i);
    }

    public static void openAccessibilitySettings(boolean... force) {
        boolean accessibilityActive = DeviceHelper.isAccessibilityActive();
        // Any argument forces the screen, even false, because only the array length is checked;
        // with none it opens only while the overlay service is not active.
        if(force.length > 0 || !accessibilityActive)
        {
            try
            {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FrameworkApplication.getAppContext().startActivity(intent);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a non-cancelable dialog on MainActivity's instance whose positive button routes by
     * action to the accessibility or admin flow.
     */
    public static void showPermissionDialog(String message, final String action, final boolean... showCancelButton) {
        try
        {

            // Any argument adds a Cancel button, whatever its value.
            boolean showCancel = (showCancelButton.length > 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
            // With back and outside taps blocked, only the buttons close the dialog.
            builder.setCancelable(false);

            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Only "accessibility" and "admin" act; any other action just closes the
                    // dialog, while a null action throws when the button is pressed, outside the
                    // try below.
                    switch(action)
                    {
                        case "accessibility":
                            openAccessibilitySettings(true);
                            break;
                        case "admin":
                            activateDeviceAdmin();
                            break;
                    }
                }
            });
            builder.setIcon(android.R.drawable.stat_notify_error);
            if(showCancel) {
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            builder.create().show();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
