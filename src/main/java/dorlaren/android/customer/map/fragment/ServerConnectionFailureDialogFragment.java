/*
 * Shows a dialog that the user cannot dismiss after a server connection failure and reports the
 * choice to the host activity. The failed request's context (loader id, route, stop, offset,
 * client name) comes from the arguments, or from saved state when there are none. Cancel reports
 * only the loader id. Try again rebuilds a bundle holding the loader id and the values that loader
 * needs, so the host can rerun the request.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import dorlaren.android.customer.map.OnTimeActivity;
import dorlaren.android.customer.map.R;

public class ServerConnectionFailureDialogFragment extends DialogFragment {
    private ServerConnectionFailureButtonListener mListener;
    private int routeId = 0;
    private Long stopId = 0L;
    private int stopOffset = 0;
    private int routeOffset = 0;
    private int glnsOffset = 0;
    private String clientName = null;
    private String direction = null;
    /**
     * Identifies which load failed; it is passed back on cancel and compared with
     * OnTimeActivity.FORECASTING_UPDATE_REQUEST_LOADER to choose the retry keys.
     */
    private int loader = 0;

    public interface ServerConnectionFailureButtonListener {
        public void onServerConnectionFailureCancelSelected(int loader);
        public void onServerConnectionFailureTryAgainSelected(Bundle bundle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //  Verify that the host activity implements the callback interface
        try {
            mListener = (ServerConnectionFailureButtonListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ServerConnectionFailureButtonListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Bundle bundle = this.getArguments();
        // Arguments take priority over saved state; a recreated DialogFragment keeps its
        // arguments, so the saved-state branch applies only when none were ever set.
        if(bundle != null) {
            this.routeId = bundle.getInt("routeId");
            this.stopId = bundle.getLong("stopId");
            this.stopOffset = bundle.getInt("stopOffset");
            this.loader = bundle.getInt("loader");
            this.clientName = bundle.getString("clientName");
        } else if(savedInstanceState != null) {
            this.routeId = savedInstanceState.getInt("routeId");
            this.stopId = savedInstanceState.getLong("stopId");
            this.stopOffset = savedInstanceState.getInt("stopOffset");
            this.loader = savedInstanceState.getInt("loader");
            this.clientName = savedInstanceState.getString("clientName");
        }
        // The positive button is labelled cancel and the negative button try again, so the button
        // roles do not match their usual meaning.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.server_connection_error_title))
                .setCancelable(false)
                .setMessage(getString(R.string.server_connection_error_message))
                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mListener.onServerConnectionFailureCancelSelected(loader);
                    }
                }).setNegativeButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A fresh bundle holds only the keys for this loader, not every field.
                        Bundle bundle = new Bundle();
                        bundle.putInt("loader", loader);
                        // For the stop times loader the retry bundle carries the route and stop
                        // values. Every other loader gets only the client name, so the listener
                        // must read keys to match.
                        if(loader == OnTimeActivity.FORECASTING_UPDATE_REQUEST_LOADER) {
                            bundle.putInt("routeId", routeId);
                            bundle.putLong("stopId", stopId);
                            bundle.putInt("stopOffset", stopOffset);
                        } else {
                            bundle.putString("clientName", clientName);
                        }
                        mListener.onServerConnectionFailureTryAgainSelected(bundle);
                    }
                })
                .create();

        // DialogFragment applies its own cancelable flag to the dialog, which would override the
        // builder's setting, so both are set to false.
        this.setCancelable(false);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Holds the keys onCreateDialog reads back when there are no arguments.
        outState.putInt("routeId", this.routeId);
        outState.putLong("stopId", this.stopId);
        outState.putInt("stopOffset", this.stopOffset);
        outState.putInt("routeOffset", this.routeOffset);
        outState.putInt("loader", this.loader);
        outState.putString("clientName", this.clientName);
    }
}
