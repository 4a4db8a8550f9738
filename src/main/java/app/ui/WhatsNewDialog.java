/*
 * Shows a "what's new" dialog with HTML from a string resource; show() always displays it, while
 * checkWhatsNew displays it only when the version label changes. checkWhatsNew compares
 * VersionUtils.getVersionLabel with the label stored in preferences, shows the dialog when they
 * differ, and then stores the current label. The body view is inflated once in a lazily created
 * singleton and reattached to a new non-cancelable AlertDialog each time it is shown.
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

public class WhatsNewDialog {
    private static WhatsNewDialog instance = null;
    View view = null;
    TextView bodyText;

    public WhatsNewDialog() {

        // Inflated with no parent, so the same view can be placed in each new dialog.
        view = LayoutInflater.from(FrameworkApplication.getMainActivity()).inflate(R.layout.lo_whatsnew, null);
        bindText();
    }

    public static WhatsNewDialog getInstance() {
        if (instance == null) {
            instance = new WhatsNewDialog();
        }
        return instance;
    }

    private void showView(View view) {
        try {
            // A view can have only one parent, so it is detached from the previous dialog's window
            // before setView, which would otherwise throw.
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
            AlertDialog whatsNewDialog = builder.create();
            whatsNewDialog.show();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    void bindText() {
        bodyText = view.findViewById(R.id.tv_wn_body);
        String bodyString = TextViewHelper.getResourceString(R.string.wn_latest);
        TextViewHelper.setHtmlText(bodyText, bodyString);
    }

    public void show() {
        // Rebinding each time sets the body from the current resource string.
        bindText();
        showView(view);
    }

    // Shows the dialog once for each installed version label
    public void checkWhatsNew() {
        String versionLabel = VersionUtils.getVersionLabel();
        String storedLabel = VersionUtils.getStoredValue();
        // Example: a stored " v1.2_12" and an installed " v1.3_13" differ, so the dialog shows and
        // " v1.3_13" is saved; a null stored value also counts as different, because equals(null)
        // returns false.
        if (!versionLabel.equals(storedLabel)) {
          bindText();
          showView(view);
          // Saved whether or not showView succeeded, because it swallows its exceptions, so a
          // failed display is not retried for this label.
          VersionUtils.saveValue(versionLabel);
        }
    }
}
