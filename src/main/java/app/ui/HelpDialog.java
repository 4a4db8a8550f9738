/*
 * Shows a help dialog whose body is HTML from a string resource, using a view inflated once in a
 * lazily created singleton. Each call to show() rebinds the text, then wraps the same view in a
 * new non-cancelable AlertDialog that has a single OK button. Because the view is reused across
 * dialogs, it is detached from any earlier parent before it is set again.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvator.touchoverlay.R;
import com.galvator.utils.FrameworkApplication;
import com.galvator.utils.TextViewHelper;

public class HelpDialog {
    private static HelpDialog instance = null;
    View view = null;
    TextView bodyText;

    public HelpDialog() {

        // The view is inflated with no parent, so showView can attach it to each new dialog.
        view = LayoutInflater.from(FrameworkApplication.getMainActivity()).inflate(R.layout.lo_help, null);
        bindText();
    }

    public static HelpDialog getInstance() {
        if (instance == null) {
            instance = new HelpDialog();
        }
        return instance;
    }

    private void showView(View view) {
        try {
            // A view can have only one parent, so adding it to a second dialog while it is still
            // in the first one's window would throw.
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);

            final Activity mainActivity = FrameworkApplication.getMainActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setCancelable(false)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok,
                            new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            })
                    .setIcon(
                            android.R.drawable.ic_dialog_info);
            AlertDialog helpDialog = builder.create();
            helpDialog.show();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    void bindText() {
        bodyText = view.findViewById(R.id.tv_wn_body);
        String bodyString = TextViewHelper.getResourceString(R.string.faq_latest);
        TextViewHelper.setHtmlText(bodyText, bodyString);
    }

    public void show() {
        // Rebinding on every show sets the body from the current resource value before display.
        bindText();
        showView(view);
    }
}
