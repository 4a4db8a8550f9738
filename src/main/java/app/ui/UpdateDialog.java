/*
 * Asks a version-check service whether the running version needs an update and, if it does, shows
 * a dialog that leads to the store page and also posts a notification. checkUpdate sends the app
 * ID and version name asynchronously, and the response sets the shared updateType, which
 * notifyUpdate and showDialog then read. The AlertDialog is cached on the singleton and rebuilt
 * only when it is missing or belongs to a different main activity, so its buttons match updateType
 * at the time it was built. The inflated body view is reused and detached from any earlier parent
 * before it is attached to a new dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.galvator.pushnotification.NotificationHelper;
import com.galvator.touchoverlay.R;
import com.galvator.utils.DeviceHelper;
import com.galvator.utils.FrameworkApplication;
import com.galvator.utils.Log;
import com.galvator.utils.TextViewHelper;

public class UpdateDialog {
    private static UpdateDialog instance = null;
    /**
     * Parsed from the service response: OPTIONAL adds a Later button, while REQUIRED leaves only
     * OK.
     */
    enum UpdateType {
        NONE,
        OPTIONAL,
        REQUIRED,
    }
    View view = null;
    AlertDialog dialog = null;
    UpdateType updateType;
    private final String TAG = "H" + UpdateDialog.class.getName();
    TextView bodyText;

    /**
     * Inflated with the application context, and updateType stays NONE until checkUpdate parses a
     * recognised response.
     */
    public UpdateDialog() {
        view = LayoutInflater.from(FrameworkApplication.getAppContext()).inflate(R.layout.lo_nvs, null);
        updateType = UpdateType.NONE;
        bindText();
    }

    public static UpdateDialog getInstance() {
        if (instance == null) {
            instance = new UpdateDialog();
        }
        return instance;
    }

    /**
     * The AlertDialog is built once and reused until a button clears it or MainActivity is
     * recreated, and its buttons are fixed when it is built.
     */
    private void showDialog(View view) {
        // Example: a REQUIRED result builds a dialog with only OK, and a later OPTIONAL result
        // reuses that dialog unchanged, still without Later, for as long as the cached field stays
        // non-null.
        if (dialog == null || dialog.getOwnerActivity() != FrameworkApplication.getMainActivity()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(FrameworkApplication.getMainActivity());
                builder.setCancelable(false).setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        try {
                            dialog.dismiss();
                            DeviceHelper.openStorePage();
                            UpdateDialog.this.dialog = null;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }).setIcon(android.R.drawable.ic_dialog_info);

                if (updateType == UpdateType.OPTIONAL) {
                    builder.setNegativeButton(R.string.later, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            try {
                                dialog.dismiss();
                                UpdateDialog.this.dialog = null;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                }

                dialog = builder.create();
                dialog.setOwnerActivity(FrameworkApplication.getMainActivity());
                // The view can belong to only one parent, so it is removed from a previous dialog
                // before setView.
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);

                dialog.setView(view);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // If building failed, dialog can still be null here, and the resulting exception is
        // printed instead of propagated.
        try {
            dialog.show();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void checkUpdate() {
        // With no connection the check is skipped silently and updateType keeps its previous
        // value.
        if (!DeviceHelper.isNetworkConnected())
            return;

        ANRequest.GetRequestBuilder request = AndroidNetworking.get(ServiceUrls.versionCheckUrl);
        request.addQueryParameter("appID", AppConfig.appId);
        request.addQueryParameter(
                "version",
                AppConfig.getInstance().getVersionName());
        // Tagging with this instance lets the networking library cancel the pending request by
        // tag.
        request.setTag(this);
        request.setPriority(Priority.LOW);
        request.build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError anError) {
                Log.logMessage("new version error: " + anError.getMessage());
            }

            @Override
            public void onResponse(String response) {
                Log.logMessage("new version: " + response);
                // Any other response text, including an empty one, leaves updateType unchanged, so
                // an earlier OPTIONAL or REQUIRED result makes the dialog show again.
                switch(response) {
                    case "required":
                        updateType = UpdateType.REQUIRED;
                        break;
                    case "optional":
                        updateType = UpdateType.OPTIONAL;
                        break;
                    case "none":
                        updateType = UpdateType.NONE;
                        break;
                }
                if (updateType != UpdateType.NONE) {
                    notifyUpdate();
                }
            }


        });
    }

    void bindText() {
        bodyText = view.findViewById(R.id.tv_nvs_body);
        // Resets the body to the resource text before each display.
        TextViewHelper.setTextFromResource(bodyText, R.string.new_version_update_text);
    }

    /**
     * Besides the dialog, posts a system notification that uses the same resource text as its
     * message.
     */
    public void notifyUpdate() {
        bindText();
        showDialog(view);
        // notification
        NotificationHelper.showNotification(
                FrameworkApplication.getAppContext().getResources()
                        .getString(R.string.new_version_update_text), "New version available!", true);
    }

}
