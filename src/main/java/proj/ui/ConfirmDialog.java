/*
 * Builds an AlertDialog from values set beforehand and routes its button clicks to the two
 * abstract handlers that a subclass supplies. Setters affect only the next create, and create must
 * run before show, which shows the dialog from the last create.
 */
package proj.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog with a title, a message and up to two buttons; each button that has a string calls its
 * onClick method, and the dialog closes.
 */
public abstract class ConfirmDialog {
    private Context context;
    /**
     * A null string leaves its button out, so the dialog can have two buttons, one or none.
     */
    private String positiveString = null;
    private String negativeString = null;
    private String title = null;
    private String message = null;
    /**
     * When true, the Back key closes the dialog without calling either handler.
     */
    private boolean cancelable = true;
    private AlertDialog dialog = null;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    public abstract boolean onClickPositive();

    public abstract boolean onClickNegative();

    public void setPositiveString(String positiveString) {
        this.positiveString = positiveString;
    }

    public void setNegativeString(String negativeString) {
        this.negativeString = negativeString;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public AlertDialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        if (positiveString != null) {
            builder.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
                // AlertDialog dismisses itself after a button click, so the handler needs no
                // dismiss call.
                public void onClick(DialogInterface d, int which) {
                    onClickPositive();
                }
            });
        }
        if (negativeString != null) {
            builder.setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    onClickNegative();
                }
            });
        }
        // Kept so that show can display it; a second create replaces it.
        dialog = builder.create();
        return dialog;
    }

    public void show() {
        dialog.show();
    }
}
