package com.ralnevan.ww.android.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog as a support fragment. The argument "indeterminate" (default true) chooses a
 * spinner or a 0 to 100 bar. Progress and message are kept by the fragment, so they survive the
 * dialog being dismissed and shown again.
 */
public class ProgressDialogFragment extends DialogFragment {

    private int progress;
    private String message;

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the dialog is a spinner.
        boolean indeterminate = getArguments() == null || getArguments().getBoolean("indeterminate", true);
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(indeterminate);
        // With a maximum of 100, progress is a percentage: setProgress(42) shows 42 of 100.
        dialog.setMax(100);
        // A dialog made again starts from the kept progress and message rather than from zero.
        dialog.setProgress(progress);
        dialog.setMessage(message);
        return dialog;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Before the dialog exists, the value is only stored and onCreateDialog applies it.
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setProgress(progress);
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setMessage(String message) {
        this.message = message;
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setMessage(message);
        }
    }

    public void reset() {
        // The message is kept.
        setProgress(0);
    }

    /**
     * Removes the fragment, and with it its dialog, even after the activity saved its state.
     * Support-v4 r7 has no such method; the instance stays usable to be shown again.
     */
    public void dismissAllowingStateLoss() {
        // commitAllowingStateLoss does not throw after onSaveInstanceState. If the activity is
        // later restored, the removal may be lost.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
