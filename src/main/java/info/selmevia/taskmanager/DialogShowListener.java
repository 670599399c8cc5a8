/*
 * Takes over the positive button's click handling once the dialog is shown: a tap runs the given
 * Runnable and then dismisses the dialog. It works as a show listener because getButton returns
 * the button only after the dialog has been shown.
 */
package info.selmevia.taskmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

final class DialogShowListener implements DialogInterface.OnShowListener {
    final AlertDialog dialog;
    final Runnable runnable;

    DialogShowListener(Runnable runnable, AlertDialog dialog) {
        this.runnable = runnable;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        Button button = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);

        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    runnable.run();
                    dialog.dismiss();
                }
            });
        }
    }
}
