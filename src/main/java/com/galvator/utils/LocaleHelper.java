/*
 * Switches the app's language by setting the JVM default locale and updating the resource
 * configuration of both the given context and the application context, so strings from either load
 * in the new locale. getCurrentLocale builds a Locale from the language saved in LocalePrefs, not
 * from the live configuration.
 */
package com.galvator.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.galvator.touchoverlay.prefs.LocalePrefs;

import java.util.Locale;

public class LocaleHelper {
    public static void setLocale(Context context, Locale locale) {
        Resources myResources = context.getResources();

        android.content.res.Configuration myConfig = myResources.getConfiguration();

        Locale.setDefault(locale);
        myConfig.locale = locale;
        // setLocale exists only from Jelly Bean MR1; older versions rely on the locale field set
        // above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            myConfig.setLocale(locale);
        }
        myResources.updateConfiguration(myConfig,
                myResources.getDisplayMetrics());

        //update Application context:
        Context appContext = FrameworkApplication.getAppContext();
        Resources appResources = appContext.getResources();
        android.content.res.Configuration appConfig = appResources.getConfiguration();

        appConfig.locale = locale;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            appConfig.setLocale(locale);
        }
        appResources.updateConfiguration(appConfig,
                appResources.getDisplayMetrics());
    }

    public static Locale getCurrentLocale() {
        // Reflects the stored preference, which can differ from the active configuration until
        // setLocale is called.
        return new Locale(LocalePrefs.getLanguage());
    }
}
