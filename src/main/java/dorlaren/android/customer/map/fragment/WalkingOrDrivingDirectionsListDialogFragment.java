/*
 * Asks whether the user wants walking or driving directions to a stop. The answer goes to the host
 * activity as the stop offset plus the chosen index, and a cancel goes to its own callback. The
 * stop offset comes from the arguments, or from saved state when there are none.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class WalkingOrDrivingDirectionsListDialogFragment extends DialogFragment {
    /**
     * List order sets the index passed to the listener: 0 for walking and 1 for driving.
     */
    private String[] directionTypes = { "Walking", "Driving" };
    private WalkingOrDrivingDirectionsListener mListener;
    private int stopOffset;

    public interface WalkingOrDrivingDirectionsListener {
        public void onDirectionsListenerSelectionCanceled();
        public void onDirectionsListenerTypeSelected(int stopOffset, int selection);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //  Verify that the host activity implements the callback interface
        try {
            mListener = (WalkingOrDrivingDirectionsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement WalkingOrDrivingDirectionsListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Reached by back or outside touch. Choosing an item dismisses the dialog rather than
        // cancelling it, so a selection never triggers this as well.
        mListener.onDirectionsListenerSelectionCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Bundle bundle = this.getArguments();
        // Arguments take priority; saved state is read only when no arguments were set.
        if(bundle != null) {
            this.stopOffset = bundle.getInt("stopOffset");
        } else if(savedInstanceState != null) {
            this.stopOffset = savedInstanceState.getInt("stopOffset");
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Would you like walking or driving directions?")
                .setItems(this.directionTypes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface myDialog, int position) {
                        // The stop offset is passed back unchanged with the choice, so the host
                        // knows which stop the directions are for.
                        mListener.onDirectionsListenerTypeSelected(stopOffset, position);
                    }
                })
                .create();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("stopOffset", this.stopOffset);
    }
}
