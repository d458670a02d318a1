// Stand-in for the Android-PickerView library (2.x API): holds the picker's time; show() draws
// nothing, it marks the picker shown (getLastShown()) and select(Date) plays the user's confirm.
package com.bigkoo.pickerview;

import android.content.Context;

import java.util.Date;

public class TimePickerView {

    public enum Type {
        MONTH_DAY_HOUR_MIN
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private static TimePickerView lastShown;

    private Date time = new Date();
    private OnTimeSelectListener timeSelectListener;

    public TimePickerView(Context context, Type type) {
    }

    public void setRange(int startYear, int endYear) {
    }

    public void setCyclic(boolean cyclic) {
    }

    public void setCancelable(boolean cancelable) {
    }

    public void setTime(Date date) {
        time = date;
    }

    public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
        this.timeSelectListener = timeSelectListener;
    }

    public void show() {
        lastShown = this;
    }

    /**
     * The user confirms the given time: the listener gets it.
     */
    public void select(Date date) {
        setTime(date);
        if (timeSelectListener != null) {
            timeSelectListener.onTimeSelect(time);
        }
    }

    /**
     * The picker whose show() ran last, or null.
     */
    public static TimePickerView getLastShown() {
        return lastShown;
    }
}
