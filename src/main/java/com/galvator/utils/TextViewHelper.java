/*
 * Loads string resources and shows them as HTML in a TextView. On Android N and later an image
 * getter is passed, so an img tag with source "icon.png" is drawn as the launcher icon. Older
 * versions use the plain fromHtml call with no image getter.
 */
package com.galvator.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.widget.TextView;

import com.galvator.touchoverlay.R;

public class TextViewHelper {

    private static class IconImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            // Any other image source gets null, so only the launcher icon is supported.
            if(source.equals("icon.png")) {

                Resources res = FrameworkApplication.getAppContext().getResources();
                drawable = res.getDrawable(R.mipmap.ic_launcher);
                // Bounds must be set for the drawable to have a size in the text; here it uses its
                // natural size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            return drawable;
        }
    }

    public static String getResourceString(int resourceId) {
        return FrameworkApplication.getAppContext().getString(resourceId);
    }

    public static void setTextFromResource(TextView textView, int resourceId) {
        String text = getResourceString(resourceId);
        setHtmlText(textView, text);
    }

    public static void setHtmlText(TextView textView, String htmlText) {
        CharSequence text;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY, new IconImageGetter(), null);
        } else {
            text = Html.fromHtml(htmlText);
        }
        textView.setText(text);
    }
}
