/*
 * Shows a non-cancelable yes/no alert on a given activity and passes the pressed button to an
 * optional callback.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galvator.touchoverlay.R;

public class Dialogs {

    /**
     * For a shown dialog, one of these runs per button press, before the dialog is dismissed.
     */
    public interface ConfirmCallback {
        void onPositive();
        void onNegative();
    }

    public static void showConfirm(Activity context, String message, String yesText, String noText, final ConfirmCallback callback) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Because the dialog is not cancelable, the back key and outside taps cannot close it,
            // so a callback fires only through a button.
            builder.setCancelable(false).setMessage(message).setNegativeButton(noText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null)
                        callback.onNegative();
                    dialog.dismiss();
                }
            }).setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null)
                        callback.onPositive();
                    dialog.dismiss();
                }
            }).setIcon(R.drawable.ic_rework_about);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
