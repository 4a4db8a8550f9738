/*
 * Application subclass that installs MultiDex and keeps the application context in a static field
 * for the utils classes. The field is set in onCreate, so getAppContext returns null before that.
 * launchMainActivity starts the launcher activity from that context and retries with a new-task
 * flag when the error asks for one.
 */
package com.galvator.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDex;

import com.galvator.touchoverlay.MainActivity;

public class FrameworkApplication extends Application {
    private static Context appContext;

    public static MainActivity getMainActivity() {
        return MainActivity.getInstance();
    }

    public static Context getAppContext() {
        return FrameworkApplication.appContext;
    }

    public static void launchMainActivity()
    {
        Context context = getAppContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        try
        {
            context.startActivity(intent);
        }
        catch(Exception e)
        {
            // Retries once with the new-task flag only when the exception message names that flag;
            // other failures are just logged.
            if(e.getMessage().contains("FLAG_ACTIVITY_NEW_TASK"))
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the extra dex files before the application runs any code that may need them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // From here on the static helpers can use getAppContext.
        FrameworkApplication.appContext = getApplicationContext();
    }
}
