/*
 * Shares plain text through the system chooser. The ACTION_SEND intent carries the text, and the
 * chooser, titled from a string resource, is started from the MainActivity held by
 * FrameworkApplication.
 */
package com.galvator.touchoverlay;

import android.content.Intent;

import com.galvator.utils.FrameworkApplication;

public class ShareUtils {
    /**
     * Opens the system share sheet with the text, from the live MainActivity.
     */
    public static void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        MainActivity activity = FrameworkApplication.getMainActivity();
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.settings_share)));
    }
}
