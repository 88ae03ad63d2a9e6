/*
 * Shows a dialog listing the departure times at one stop, with one row per route drawn by
 * StopTimeAdapter. Route names, parcelable schedules, stop name, stop offset and a navigation flag
 * come from the arguments, or from saved state when there are none. The Cancel button and any back
 * or outside-touch cancel both report onStopTimesCanceled. A directions button is added only when
 * the navigation flag is true, and it reports the stop offset to the host activity.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import dorlaren.android.customer.map.R;
import dorlaren.android.customer.map.shared.FormattedStopSchedule;

public class StopTimesDialogFragment extends DialogFragment {
    private StopTimesDialogListener mListener;
    private String[] routeNames;
    private FormattedStopSchedule[] stopSchedules;
    private String stopName;
    private int stopOffset;
    /**
     * Controls whether the directions button is added at all.
     */
    private boolean googleNavigationInstalled;

    public interface StopTimesDialogListener {
        public void onStopTimesCanceled();
        public void onStopTimesNavigationSelected(int stopOffset);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            mListener = (StopTimesDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StopTimesDialogListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Button clicks dismiss the dialog rather than cancel it, so this does not fire a second
        // time alongside the Cancel button.
        mListener.onStopTimesCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.routeNames = bundle.getStringArray("routeNames");
            this.stopName = bundle.getString("stopName");
            this.stopOffset = bundle.getInt("stopOffset");
            this.googleNavigationInstalled = bundle.getBoolean("googleNavigationInstalled");

            Parcelable[] rawStopSchedules = bundle.getParcelableArray("stopSchedules");
            if(rawStopSchedules != null) {
                // getParcelableArray returns a Parcelable array, which cannot be cast to the
                // subtype; Arrays.copyOf with the target class builds a correctly typed array and
                // checks each element.
                this.stopSchedules = Arrays.copyOf(rawStopSchedules, rawStopSchedules.length, FormattedStopSchedule[].class);
            }
        } else if (savedInstanceState != null) {
            this.stopOffset = savedInstanceState.getInt("stopOffset");
            this.stopName = savedInstanceState.getString("stopName");
            this.routeNames = savedInstanceState.getStringArray("routeNames");
            this.stopSchedules = (FormattedStopSchedule[]) savedInstanceState.getParcelableArray("stopSchedules");
            this.googleNavigationInstalled = savedInstanceState.getBoolean("googleNavigationInstalled");
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.stop_times, null);
        TextView stopNameTitle = (TextView) v.findViewById(R.id.stopTimeStopName);
        // String.valueOf shows the text "null" rather than failing when no stop name was supplied.
        stopNameTitle.setText(String.valueOf(this.stopName));

        TextView stopTimesTitle = (TextView) v.findViewById(R.id.saved_trips_dialog_title);
        stopTimesTitle.setText("Stop Times");

        ListView stopTimeList = (ListView) v.findViewById(R.id.trip_list);

        // simple_list_item_1 only satisfies the ArrayAdapter constructor; StopTimeAdapter.getView
        // inflates its own row layout.
        StopTimeAdapter customAdapter = new StopTimeAdapter(getActivity(), android.R.layout.simple_list_item_1, routeNames, stopSchedules);
        stopTimeList.setAdapter(customAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogSlideAnim);
        builder.setView(v);

        // Without this button the dialog offers only Cancel.
        if(googleNavigationInstalled) {
            builder.setPositiveButton("Directions to Stop", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mListener.onStopTimesNavigationSelected(stopOffset);
                }
            });
        }

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mListener.onStopTimesCanceled();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Holds the keys onCreateDialog reads back when there are no arguments.
        outState.putStringArray("routeNames", this.routeNames);
        outState.putParcelableArray("stopSchedules", this.stopSchedules);
        outState.putString("stopName", this.stopName);
        outState.putInt("stopOffset", this.stopOffset);
        outState.putBoolean("googleNavigationInstalled", this.googleNavigationInstalled);
    }
}
