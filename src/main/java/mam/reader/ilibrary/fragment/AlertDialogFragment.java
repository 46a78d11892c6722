/*
 * Builds an alert dialog from its arguments (title, message, button text and an int action code)
 * and hands that action code to an optional listener when the single button is tapped. Arguments
 * must be set before the dialog is created, and the listener set before the tap.
 */
package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

    public static final String ACTION = "action";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String BTN_TEXT = "btn_text";

    private AlertDialogFragmentListener listener;

    public void setListener(AlertDialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once here and captured by the click handler; a missing ACTION key reads as 0, and
        // missing arguments throw.
        final int action = getArguments().getInt(ACTION);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(TITLE));
        builder.setMessage(getArguments().getString(MESSAGE));
        builder.setPositiveButton(getArguments().getString(BTN_TEXT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener lives only in this field, so a recreated fragment has none and the
                // tap just closes the dialog.
                if (listener != null) listener.onAlertDialogAction(action);
            }
        });
        return builder.create();
    }

    public interface AlertDialogFragmentListener {
        void onAlertDialogAction(int action);
    }
}
