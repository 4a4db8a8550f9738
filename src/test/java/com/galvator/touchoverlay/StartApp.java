/*
 * Runs the app once for a person to look at rather than to check anything. It asserts nothing, so
 * it passes unless a step throws. After launch it waits a bounded time for background work. Then
 * it walks the visible view trees to print their texts, and renders the window into an image file.
 */
package com.galvator.touchoverlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.ui.ServiceUrls;

/**
 * Starts the app as Android does, with Robolectric as the host: FrameworkApplication, then
 * MainActivity through the launcher intent. Prints the texts the screen shows (and any dialog's)
 * and writes target/start-screen.png. Run by the README's start command; -DversionCheckUrl=URL
 * points the update check at a version service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String url = System.getProperty("versionCheckUrl");
        // An empty value counts as unset and leaves ServiceUrls unchanged.
        if (url != null && !url.isEmpty())
            ServiceUrls.versionCheckUrl = url;

        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The update check answers from another thread; its dialog comes on the main thread.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== Screen ==");
        printTexts(activity.getWindow().getDecorView());
        // The shown-dialogs list also holds dismissed dialogs, so isShowing keeps only those still
        // on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== Dialog ==");
                printTexts(dialog.getWindow().getDecorView());
            }
        }

        View root = activity.getWindow().getDecorView();
        // NATIVE graphics mode lets draw produce real pixels. The decor view has a size because
        // setup made it visible and laid it out; with a zero width or height, createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist or FileOutputStream throws.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole; empty texts are not printed.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
