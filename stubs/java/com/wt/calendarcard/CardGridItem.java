// Replacement for the calendar-card library's CardGridItem: one day of the grid.
package com.wt.calendarcard;

import java.util.Calendar;

public class CardGridItem {

    private Calendar date;
    private boolean enabled;

    /**
     * date is the day at midnight; enabled is false for days of the previous or next month.
     */
    public CardGridItem(Calendar date, boolean enabled) {
        this.date = date;
        this.enabled = enabled;
    }

    public Calendar getDate() {
        return date;
    }

    public Integer getDayOfMonth() {
        return date.get(Calendar.DAY_OF_MONTH);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
