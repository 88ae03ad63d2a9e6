/*
 * Renders one list row per stop schedule, pairing items[i] with routeNames[i]. The row count comes
 * from items, so routeNames must be at least as long. Each row's child views are cached in a
 * ViewHolder stored in the row's tag, so recycled rows skip the lookups. Each optional section is
 * either shown full width or collapsed to zero size, depending on whether the item has data for
 * it. The countdown is measured against the clock at bind time and turned into text by
 * formatSeconds.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorlaren.android.customer.map.R;
import dorlaren.android.customer.map.shared.FormattedStopSchedule;

public class StopTimeAdapter extends ArrayAdapter<FormattedStopSchedule> {
    private final Activity context;
    /**
     * Parallel to items: index i names the route for items[i].
     */
    private String[] routeNames;
    private FormattedStopSchedule[] items;

    public StopTimeAdapter(Activity context, int id, String[] routeNames, FormattedStopSchedule[] items) {
        super(context, id, items);
        this.items = items;
        this.routeNames = routeNames;
        this.context = context;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        ViewHolder viewHolder;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // With a null parent the layout root's own layout params are dropped, and attachToRoot
            // has no effect.
            rowView = inflater.inflate(R.layout.stop_time_row, null, true);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.stopTimeRouteNameTv = (TextView) rowView.findViewById(R.id.stopTimeRouteName);
            viewHolder.stopTimeNextDepartureTv = (TextView) rowView.findViewById(R.id.stopTimeNextDeparture);
            viewHolder.stopTimeNextDepartureInTv = (TextView) rowView.findViewById(R.id.stopTimeNextDepartureIn);
            viewHolder.stopTimeDepartureTimesTv = (TextView) rowView.findViewById(R.id.stopTimeDepartureTimes);
            viewHolder.stopTimeDirectionTv = (TextView) rowView.findViewById(R.id.stopTimeDirection);
            viewHolder.stopTimeNextDepartureLL = (LinearLayout) rowView.findViewById(R.id.stopTimeNextDepartureLL);
            viewHolder.stopTimeNextDepartureInLL = (LinearLayout) rowView.findViewById(R.id.stopTimeNextDepartureInLL);
            viewHolder.stopTimeDepartureTimesLL = (LinearLayout) rowView.findViewById(R.id.stopTimeDepartureTimesLL);
            viewHolder.stopTimeDirectionLL = (LinearLayout) rowView.findViewById(R.id.stopTimeDirectionLL);

            rowView.setTag(viewHolder);
        }
        else
        {
            // For a recycled row, each section below sets both its visibility and its size in both
            // branches, so the previous item's layout does not carry over.
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // fill data
        FormattedStopSchedule item = items[position];
        String routeName = routeNames[position];
        viewHolder.stopTimeRouteNameTv.setText(routeName);

        // A null or empty next-departure text collapses that section.
        if(item.getFormattedNextStopTime() != null && !item.getFormattedNextStopTime().equals("")) {
            viewHolder.stopTimeNextDepartureTv.setText(item.getFormattedNextStopTime());
            viewHolder.stopTimeNextDepartureLL.setVisibility(View.VISIBLE);
            viewHolder.stopTimeNextDepartureLL.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            // INVISIBLE alone would keep the row's space; the 0 by 0 layout params collapse it.
            viewHolder.stopTimeNextDepartureLL.setVisibility(View.INVISIBLE);
            viewHolder.stopTimeNextDepartureLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }

        // Unlike the next-departure text, an empty schedule string still shows the section; only
        // null hides it.
        if(item.getFormattedSchedule() != null) {
            viewHolder.stopTimeDepartureTimesLL.setVisibility(View.VISIBLE);
            viewHolder.stopTimeDepartureTimesTv.setText(item.getFormattedSchedule());
            viewHolder.stopTimeDepartureTimesLL.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            viewHolder.stopTimeDepartureTimesLL.setVisibility(View.INVISIBLE);
            viewHolder.stopTimeDepartureTimesLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }

        if(item.getNextStopTime() != null) {
            long secondsInMilli = 1000;
            long currentTime = System.currentTimeMillis();
            // Whole seconds until departure, truncated toward zero. A time 90500 ms ahead gives
            // 90, shown as "1 min and 30 secs". A time in the past gives zero or less, shown as
            // "--".
            Long diffBetweenTime = (item.getNextStopTime().getTime() - currentTime) / secondsInMilli;
            viewHolder.stopTimeNextDepartureInTv.setText(formatSeconds(diffBetweenTime));
            viewHolder.stopTimeNextDepartureInLL.setVisibility(View.VISIBLE);
            viewHolder.stopTimeNextDepartureInLL.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            viewHolder.stopTimeNextDepartureInLL.setVisibility(View.INVISIBLE);
            viewHolder.stopTimeNextDepartureInLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }

        // A direction of "ANY" hides the row, as null does.
        if(item.getDirection() != null && !item.getDirection().equals("ANY")) {
            viewHolder.stopTimeDirectionTv.setText(item.getDirection());
            viewHolder.stopTimeDirectionLL.setVisibility(View.VISIBLE);
            viewHolder.stopTimeDirectionLL.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            viewHolder.stopTimeDirectionLL.setVisibility(View.INVISIBLE);
            viewHolder.stopTimeDirectionLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }

        return rowView;
    }

    /**
     * Turns a count of seconds into short text. Null or non-positive gives "--". Above one day it
     * gives a floored count of hours or days. Otherwise it gives the largest nonzero unit plus the
     * next one down. For example, 3725 gives "1 hr and 2 mins", and the 5 seconds are dropped.
     */
    private String formatSeconds(Long seconds) {
        String formatedTime;

        try {
            if (seconds != null && seconds > 0) {
                // Exactly 86400 takes the detailed branch and gives "24 hrs". 100000 gives "> 27
                // hours" and 200000 gives "> 2 days". The long division already truncates, so
                // Math.floor changes nothing.
                if (seconds > 86400) {
                    // Time is longer than a day, just show days or hours
                    if (seconds > 86400 * 2) {
                        // 2 days or more
                        formatedTime = "> " + (int) Math.floor(seconds / 86400) + " days";
                    } else {
                        // less than 2 days (show hours)
                        formatedTime = "> " + (int) Math.floor(seconds / 3600) + " hours";
                    }
                } else {
                    // Splits the count into hours, then minutes, then leftover seconds; 3725
                    // becomes 1, 2 and 5.
                    long hours = (long) Math.floor(seconds / 3600);
                    seconds = seconds % 3600;

                    long minutes = (long) Math.floor(seconds / 60);
                    seconds = seconds % 60;

                    String hoursStr = null;
                    String minutesStr = null;
                    String secondsStr = null;

                    if (hours > 0) {
                        if (hours > 1) {
                            hoursStr = hours + " hrs";
                        } else {
                            hoursStr = hours + " hr";
                        }
                    }

                    if (minutes > 0) {
                        if (minutes > 1) {
                            minutesStr = minutes + " mins";
                        } else {
                            minutesStr = minutes + " min";
                        }
                    }

                    if (seconds > 0) {
                        if (seconds > 1) {
                            secondsStr = seconds + " secs";
                        } else {
                            secondsStr = seconds + " sec";
                        }
                    }

                    // When the unit after the largest one is zero, nothing is appended, so 3605
                    // gives "1 hr" even though 5 seconds remain.
                    formatedTime = "";

                    if (hoursStr != null) {
                        formatedTime += hoursStr;
                        if (minutesStr != null) {
                            formatedTime += " and " + minutesStr;
                        }
                    } else if (minutesStr != null) {
                        formatedTime += minutesStr;
                        if (secondsStr != null) {
                            formatedTime += " and " + secondsStr;
                        }
                    } else if (secondsStr != null) {
                        formatedTime += secondsStr;
                    }
                }

            } else {
                formatedTime = "--";
            }
        } catch (Exception e) {
            // Any failure while formatting falls back to the raw count of seconds.
            formatedTime = seconds.toString();
        }
        return formatedTime;
    }

    /**
     * Per-row cache of child views, stored in the row's tag by getView.
     */
    static class ViewHolder {
        public TextView stopTimeRouteNameTv;

        public TextView stopTimeNextDepartureTv;
        public TextView stopTimeNextDepartureInTv;
        public TextView stopTimeDepartureTimesTv;
        public TextView stopTimeDirectionTv;

        public LinearLayout stopTimeNextDepartureLL;
        public LinearLayout stopTimeNextDepartureInLL;
        public LinearLayout stopTimeDepartureTimesLL;
        public LinearLayout stopTimeDirectionLL;
    }
}
