// Replacement for the calendar-card library's OnItemRender: called for each cell after its item layout is inflated.
package com.wt.calendarcard;

public interface OnItemRender {
    void onRender(CheckableLayout v, CardGridItem item);
}
