// Replacement for the calendar-card library's OnCellItemClick: called with the tapped day.
package com.wt.calendarcard;

import android.view.View;

public interface OnCellItemClick {
    void onCellClick(View v, CardGridItem item);
}
