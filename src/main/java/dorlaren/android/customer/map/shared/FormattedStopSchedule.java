/*
 * Holds one stop schedule and writes it to a Parcel and back, so it can be put in a Bundle.
 * writeToParcel and CREATOR must handle the five fields in the same order, because a Parcel is
 * read back by position. nextStopTime travels as its millisecond value, so a null date survives
 * the trip.
 */
package dorlaren.android.customer.map.shared;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The next departures of one route at one stop. It travels in Bundles, so it is Parcelable.
 */
public class FormattedStopSchedule implements Parcelable {
    private Long externalSystemId;
    private String direction;
    private Date nextStopTime;
    private String formattedNextStopTime;
    private String formattedSchedule;

    public static final Parcelable.Creator<FormattedStopSchedule> CREATOR = new Parcelable.Creator<FormattedStopSchedule>() {
        public FormattedStopSchedule createFromParcel(Parcel in) {
            FormattedStopSchedule schedule = new FormattedStopSchedule();
            // readValue restores a null written by writeValue, which a primitive read could not.
            schedule.externalSystemId = (Long) in.readValue(Long.class.getClassLoader());
            schedule.direction = in.readString();
            Long time = (Long) in.readValue(Long.class.getClassLoader());
            // Rebuilds the date from the millisecond count written below; null stays null.
            schedule.nextStopTime = time == null ? null : new Date(time);
            schedule.formattedNextStopTime = in.readString();
            schedule.formattedSchedule = in.readString();
            return schedule;
        }

        // Used by the framework to read arrays of schedules.
        public FormattedStopSchedule[] newArray(int size) {
            return new FormattedStopSchedule[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(externalSystemId);
        out.writeString(direction);
        // The time is boxed to a Long so that writeValue can send null; the order of these writes
        // must match createFromParcel.
        out.writeValue(nextStopTime == null ? null : nextStopTime.getTime());
        out.writeString(formattedNextStopTime);
        out.writeString(formattedSchedule);
    }

    public Long getExternalSystemId() {
        return externalSystemId;
    }

    public void setExternalSystemId(Long externalSystemId) {
        this.externalSystemId = externalSystemId;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Date getNextStopTime() {
        return nextStopTime;
    }

    public void setNextStopTime(Date nextStopTime) {
        this.nextStopTime = nextStopTime;
    }

    public String getFormattedNextStopTime() {
        return formattedNextStopTime;
    }

    public void setFormattedNextStopTime(String formattedNextStopTime) {
        this.formattedNextStopTime = formattedNextStopTime;
    }

    public String getFormattedSchedule() {
        return formattedSchedule;
    }

    public void setFormattedSchedule(String formattedSchedule) {
        this.formattedSchedule = formattedSchedule;
    }
}
