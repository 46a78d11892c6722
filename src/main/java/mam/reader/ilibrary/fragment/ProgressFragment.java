/*
 * Shows an indeterminate progress dialog whose message comes from the argument that newInstance
 * stores, so the text survives fragment recreation.
 */
package mam.reader.ilibrary.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressFragment extends DialogFragment {

    static final String MESSAGE = "message";

    /**
     * Use this factory rather than the bare constructor, since onCreateDialog reads the message
     * from the arguments.
     */
    public static ProgressFragment newInstance(String message) {
        ProgressFragment fragment = new ProgressFragment();
        Bundle bundle = new Bundle();
        bundle.putString(MESSAGE, message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments().getString(MESSAGE));
        return dialog;
    }
}
