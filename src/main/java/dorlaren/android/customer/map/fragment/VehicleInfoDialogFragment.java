/*
 * Shows one vehicle's details as a titled message with an OK button, taking the four strings from
 * the arguments or, when there are none, from saved state. Both OK and a cancel end in
 * onVehicleInfoCanceled on the host activity, which must implement the listener. The four values
 * are saved so that a recreation can show them again.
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
 * Shows a vehicle: its name, its route, its next stop and the time it is due there.
 */
public class VehicleInfoDialogFragment extends DialogFragment {
    private VehicleInfoDialogListener mListener;
    private String assetName;
    private String routeName;
    private String nextStopName;
    private String nextStopTime;

    public interface VehicleInfoDialogListener {
        public void onVehicleInfoCanceled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            mListener = (VehicleInfoDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement VehicleInfoDialogListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        mListener.onVehicleInfoCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        // Arguments take precedence over saved state.
        if (bundle == null) {
            // Falls back to saved state only when no arguments were set; if both are null, the
            // fields keep their earlier values.
            bundle = savedInstanceState;
        }
        if (bundle != null) {
            this.assetName = bundle.getString("assetName");
            this.routeName = bundle.getString("routeName");
            this.nextStopName = bundle.getString("nextStopName");
            this.nextStopTime = bundle.getString("nextStopTime");
        }

        // A missing value shows up as the word null, because string concatenation turns a null
        // field into that text, for example "Route: null".
        return new AlertDialog.Builder(getActivity())
                .setTitle(this.assetName)
                .setMessage("Route: " + this.routeName
                        + "\nNext Stop: " + this.nextStopName
                        + "\nTime: " + this.nextStopTime)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK reports the same callback as a cancel, so the host handles both ways
                        // of closing alike.
                        mListener.onVehicleInfoCanceled();
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saved each time so that a later recreation finds all four values.
        outState.putString("assetName", this.assetName);
        outState.putString("routeName", this.routeName);
        outState.putString("nextStopName", this.nextStopName);
        outState.putString("nextStopTime", this.nextStopTime);
    }
}
