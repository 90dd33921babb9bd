/*
 * Static helpers that show a yes/no dialog, a message box with one close button, or a long toast.
 */
package se.talmevia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import se.talmevia.wellness.R;

public class DialogHelper {

    /**
     * Both buttons go to the same listener, which tells them apart by the button constant it
     * receives. Cancelling the dialog, for example with back, is reported as BUTTON_NEGATIVE, so
     * listener must not be null.
     */
    public static void showYesNo(Context c, String text, String title, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(c);
        alertbox.setMessage(text);
        alertbox.setTitle(title);
        alertbox.setPositiveButton(c.getString(android.R.string.yes), listener);
        alertbox.setNegativeButton(c.getString(android.R.string.no), listener);
        final AlertDialog alertDialog = alertbox.create();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onClick(alertDialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        alertDialog.show();
    }

    public static void showAlert(Context c, CharSequence text) {
        showAlert(c, text, null);
    }

    /**
     * listener may be null; the close button then only dismisses the dialog.
     */
    public static void showAlert(Context c, CharSequence text, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(c);
        alertbox.setMessage(text);
        alertbox.setCancelable(true);
        alertbox.setNeutralButton(c.getText(R.string.close), listener);
        alertbox.show();
    }

    public static void showToast(Context c, CharSequence text) {
        Toast.makeText(c, text, Toast.LENGTH_LONG).show();
    }
}
