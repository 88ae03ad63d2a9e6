/*
 * Shows the route names as a checklist and reports the outcome to the host activity, which must
 * implement RouteListListener. The names and starting selections come from the fragment arguments,
 * or from saved state when there are none. OK hands back both arrays. Cancel, back or an outside
 * tap ends in onRouteSelectionCanceled.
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
 * Multi-choice list of the routes. OK hands back the selections as they were and as they are
 * now, as two arrays in the order of the route names.
 */
public class RouteListDialogFragment extends DialogFragment {
    private RouteListListener mListener;
    private String[] routeNames;
    /**
     * Indexed like routeNames: routeSelections[i] says whether routeNames[i] was selected when the
     * dialog opened.
     */
    private boolean[] routeSelections;

    public interface RouteListListener {
        public void onRouteSelectionOKButtonPressed(boolean[] oldRouteSelections, boolean[] updatedRouteSelections);
        public void onRouteSelectionCanceled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            mListener = (RouteListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RouteListListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Reached by a back press or an outside tap; the Cancel button reports the same callback
        // through its own listener.
        mListener.onRouteSelectionCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        // Arguments take precedence over saved state.
        if (bundle != null) {
            this.routeNames = bundle.getStringArray("routeNames");
            this.routeSelections = bundle.getBooleanArray("routeSelections");
        } else if (savedInstanceState != null) {
            this.routeNames = savedInstanceState.getStringArray("routeNames");
            this.routeSelections = savedInstanceState.getBooleanArray("routeSelections");
        }
        // The list checks a copy, so the old selections can be handed back unchanged.
        final boolean[] updatedRouteSelections = routeSelections.clone();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.route_menu)
                .setMultiChoiceItems(routeNames, updatedRouteSelections, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each tap changes only the copy, at the tapped row's index; for example,
                        // unchecking row 2 of [true, true, true] gives [true, true, false], while
                        // routeSelections stays all true.
                        updatedRouteSelections[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both arrays are passed even when nothing changed, so an OK with no taps
                        // gives the listener two equal arrays.
                        mListener.onRouteSelectionOKButtonPressed(routeSelections, updatedRouteSelections);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mListener.onRouteSelectionCanceled();
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keeps the opening state so that a recreation without arguments can rebuild the list.
        outState.putStringArray("routeNames", this.routeNames);
        outState.putBooleanArray("routeSelections", this.routeSelections);
    }
}
