package com.lorvanix.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog with a message, kept by a fragment so that it survives rotation.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static String TAG = ProgressDialogFragment.class.getSimpleName();

    private static final String MESSAGE_KEY = "message";
    private static final String INDETERMINATE_KEY = "indeterminate";
    private static final String CANCELABLE_KEY = "cancelable";

    /**
     * @param messageRes  string resource shown in the dialog.
     * @param indeterminate whether the progress is shown as a spinner without a value.
     * @param cancelable  whether back or a tap outside closes the dialog.
     */
    public static ProgressDialogFragment newInstance(int messageRes, boolean indeterminate, boolean cancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_KEY, messageRes);
        args.putBoolean(INDETERMINATE_KEY, indeterminate);
        args.putBoolean(CANCELABLE_KEY, cancelable);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(getArguments().getInt(MESSAGE_KEY)));
        dialog.setIndeterminate(getArguments().getBoolean(INDETERMINATE_KEY));
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean(CANCELABLE_KEY));
        return dialog;
    }
}
