// Stand-in for the Android-PickerView library (2.x API): holds the picker's settings and time; show()
// draws nothing, it marks the picker shown (getLastShown()) and select(Date) plays the user's confirm.
package com.bigkoo.pickerview;

import android.content.Context;

import java.util.Date;

public class TimePickerView {

    public enum Type {
        ALL, YEAR_MONTH_DAY, HOURS_MINS, MONTH_DAY_HOUR_MIN, YEAR_MONTH
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private static TimePickerView lastShown;

    private final Context context;
    private final Type type;
    private int startYear;
    private int endYear;
    private boolean cyclic;
    private boolean cancelable;
    private Date time = new Date();
    private boolean showing;
    private OnTimeSelectListener timeSelectListener;

    public TimePickerView(Context context, Type type) {
        this.context = context;
        this.type = type;
    }

    public void setRange(int startYear, int endYear) {
        this.startYear = startYear;
        this.endYear = endYear;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setTime(Date date) {
        time = date == null ? new Date() : new Date(date.getTime());
    }

    public Date getTime() {
        return new Date(time.getTime());
    }

    public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
        this.timeSelectListener = timeSelectListener;
    }

    public void show() {
        showing = true;
        lastShown = this;
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        showing = false;
    }

    /**
     * The user confirms the given time: the picker closes and the listener gets the time.
     */
    public void select(Date date) {
        setTime(date);
        dismiss();
        if (timeSelectListener != null) {
            timeSelectListener.onTimeSelect(getTime());
        }
    }

    /**
     * The picker whose show() ran last, or null.
     */
    public static TimePickerView getLastShown() {
        return lastShown;
    }
}
