/*
 * Stores the app's settings as key-value pairs in a private preferences file named "settings".
 * Each getter supplies its own default, which callers see until the matching setter first runs.
 * Setters use apply, so the disk write happens in the background, but later reads in the same
 * process already see the new value.
 */
package com.galvator.touchoverlay.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import com.galvator.utils.FrameworkApplication;

import java.util.Locale;

/**
 * The app's settings, kept in one SharedPreferences file of the application context. Some values
 * are read under two names (the settings screen's and the overlay's); each pair shares one key.
 */
public class LocalePrefs {
    /**
     * These keys name values already stored on devices; renaming one makes its getter fall back to
     * the default.
     */
    private static final String LANGUAGE = "language";
    private static final String ONBOARDING_DONE = "onboarding_done";
    private static final String TUTORIAL_DONE = "tutorial_done";
    private static final String LAST_SHOWN_VERSION = "last_shown_version";
    private static final String HIDE_OVERLAY_ALLOWED = "hide_overlay_allowed";
    private static final String ALPHA_ENABLED = "alpha_enabled";
    private static final String ALPHA_VALUE = "alpha_value";
    private static final String FLOAT_ANYWHERE = "float_anywhere";
    private static final String POSITION_X = "position_x";
    private static final String POSITION_Y = "position_y";

    /**
     * The file is looked up on every call. The platform hands back one shared instance per file
     * name, so every method reads and writes the same data.
     */
    private static SharedPreferences prefs() {
        return FrameworkApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Until the user picks one, the device's language.
     */
    public static String getLanguage() {
        // The default is read at call time, so until a language is stored the result follows the
        // device. For example, on a French device with nothing stored it returns "fr".
        return prefs().getString(LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static void setLanguage(String language) {
        prefs().edit().putString(LANGUAGE, language).apply();
    }

    public static boolean isOnboardingDone() {
        return prefs().getBoolean(ONBOARDING_DONE, false);
    }

    public static void setOnboardingDone(boolean done) {
        prefs().edit().putBoolean(ONBOARDING_DONE, done).apply();
    }

    public static boolean isTutorialDone() {
        return prefs().getBoolean(TUTORIAL_DONE, false);
    }

    public static void setTutorialDone(boolean done) {
        prefs().edit().putBoolean(TUTORIAL_DONE, done).apply();
    }

    public static String getLastShownVersion() {
        // Null means no version has been recorded yet.
        return prefs().getString(LAST_SHOWN_VERSION, null);
    }

    public static void setLastShownVersion(String version) {
        prefs().edit().putString(LAST_SHOWN_VERSION, version).apply();
    }

    public static boolean isHideOverlayAllowed() {
        // Defaults to true, so on a fresh install hiding is allowed.
        return prefs().getBoolean(HIDE_OVERLAY_ALLOWED, true);
    }

    public static boolean isAutoHideEnabled() {
        return isHideOverlayAllowed();
    }

    public static void setHideOverlayAllowed(boolean allowed) {
        prefs().edit().putBoolean(HIDE_OVERLAY_ALLOWED, allowed).apply();
    }

    public static boolean isAlphaEnabled() {
        return prefs().getBoolean(ALPHA_ENABLED, false);
    }

    public static boolean isUsingAlphaForBackground() {
        return isAlphaEnabled();
    }

    public static void setAlphaEnabled(boolean enabled) {
        prefs().edit().putBoolean(ALPHA_ENABLED, enabled).apply();
    }

    /**
     * A fraction from 0 to 1.
     */
    public static float getAlphaValue() {
        // Reads 0.5 until saveOverlayAlpha stores a value; a 30 percent setting is kept as 0.3.
        return prefs().getFloat(ALPHA_VALUE, 0.5f);
    }

    public static float getOverlayAlpha() {
        return getAlphaValue();
    }

    /**
     * Writes the key that getAlphaValue and getOverlayAlpha read. The value is stored as given,
     * with no clamping to the 0 to 1 range.
     */
    public static void saveOverlayAlpha(float alpha) {
        prefs().edit().putFloat(ALPHA_VALUE, alpha).apply();
    }

    public static boolean isFloatAnywhere() {
        return prefs().getBoolean(FLOAT_ANYWHERE, false);
    }

    public static boolean isFreeDragEnabled() {
        return isFloatAnywhere();
    }

    public static void setFloatAnywhere(boolean floatAnywhere) {
        prefs().edit().putBoolean(FLOAT_ANYWHERE, floatAnywhere).apply();
    }

    /**
     * The overlay's last saved window position; x is -1 when none is saved.
     */
    public static Point getSavedPosition() {
        // Each coordinate defaults to -1 on its own, so both are -1 before the first save.
        // savePosition writes both in one edit, so this class never stores one without the other.
        return new Point(prefs().getInt(POSITION_X, -1), prefs().getInt(POSITION_Y, -1));
    }

    public static void savePosition(int x, int y) {
        prefs().edit().putInt(POSITION_X, x).putInt(POSITION_Y, y).apply();
    }
}
