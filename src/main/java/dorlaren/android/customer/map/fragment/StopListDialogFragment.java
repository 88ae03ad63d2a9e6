/*
 * Lists stop names in a dialog and reports the picked row's offset, or a cancel, to the host
 * activity, which must implement StopListListener. Names come from the arguments, or from saved
 * state when the fragment has no arguments, and they are saved again for the next recreation.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import dorlaren.android.customer.map.R;

/**
 * List of the shown stops. A pick hands back its offset in the list.
 */
public class StopListDialogFragment extends DialogFragment {
    private StopListListener mListener;
    private String[] stopNames;

    public interface StopListListener {
        public void onStopListStopSelected(int stopOffset);
        public void onStopListCanceled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // A host without the interface fails here, at attach time.
            mListener = (StopListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StopListListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Only a back press or an outside tap reaches this, because the list has no Cancel button.
        mListener.onStopListCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        // Arguments take precedence over saved state.
        if (bundle != null) {
            this.stopNames = bundle.getStringArray("stopNames");
        } else if (savedInstanceState != null) {
            this.stopNames = savedInstanceState.getStringArray("stopNames");
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.stop_menu)
                .setItems(this.stopNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        // position indexes stopNames in the order given, for example 0 for the
                        // first name.
                        mListener.onStopListStopSelected(position);
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Lets a recreation without arguments rebuild the same list.
        outState.putStringArray("stopNames", this.stopNames);
    }
}
