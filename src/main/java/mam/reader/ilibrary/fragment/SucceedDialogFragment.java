/*
 * Shows an alert whose title and message come from its arguments, with one Close button that only
 * dismisses it.
 */
package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class SucceedDialogFragment extends DialogFragment {

    public static final String TITLE = "title";
    public static final String MESSAGE = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(TITLE));
        builder.setMessage(getArguments().getString(MESSAGE));
        // A null listener means the button closes the dialog with no callback.
        builder.setPositiveButton("Close", null);
        return builder.create();
    }
}
