/*
 * Shows a dialog that can only be left through its OK button, which calls back the host activity.
 * The host is checked for the listener interface when the fragment attaches, so a wrong host fails
 * at once rather than at the first tap.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import dorlaren.android.customer.map.R;

/**
 * Non-cancelable dialog: the server refused the app's login. OK is reported to the host
 * activity.
 */
public class AuthenticationFailureFragment extends DialogFragment {
    private AuthenticationFailureOKSelectedListener mListener;

    public interface AuthenticationFailureOKSelectedListener {
        public void onAuthenticationFailureOKSelected();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // This cast fails for a host without the interface, and the rethrow puts the
            // activity's name in the message.
            mListener = (AuthenticationFailureOKSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AuthenticationFailureOKSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both the fragment and the dialog are set non-cancelable, so back presses and outside
        // taps leave it open and OK is the only way out.
        this.setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.authentication_failure_title)
                .setMessage(R.string.authentication_failure_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mListener.onAuthenticationFailureOKSelected();
                    }
                })
                .create();
    }
}
