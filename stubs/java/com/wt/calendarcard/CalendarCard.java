// Replacement for the calendar-card library's CalendarCard: a month grid of day cells, weeks starting on Monday.
package com.wt.calendarcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarCard extends LinearLayout {

    private static final int[] DAY_IDS = { R.id.cardDay1, R.id.cardDay2, R.id.cardDay3, R.id.cardDay4,
            R.id.cardDay5, R.id.cardDay6, R.id.cardDay7 };

    private Calendar mDateDisplay;
    private int mItemLayout = R.layout.card_item_simple;
    private OnItemRender mOnItemRender;
    private OnCellItemClick mOnCellItemClick;
    private TextView mCardTitle;
    private LinearLayout mCardGrid;

    public CalendarCard(Context context) {
        super(context);
        init(context);
    }

    public CalendarCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Builds the card anew and renders the month of the date display (the current month if none
     * was set).
     */
    public void init(Context ctx) {
        if (mDateDisplay == null) {
            mDateDisplay = Calendar.getInstance();
        }
        removeAllViews();
        LayoutInflater.from(ctx).inflate(R.layout.card_view, this, true);
        mCardTitle = (TextView) findViewById(R.id.cardTitle);
        mCardGrid = (LinearLayout) findViewById(R.id.cardGrid);

        // Short week day names from Monday to Sunday (Calendar.SUNDAY is 1).
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            ((TextView) findViewById(DAY_IDS[i])).setText(weekdays[(i + 1) % 7 + 1]);
        }
        updateCells();
    }

    /**
     * Fills the grid with whole weeks from the Monday on or before the 1st to the Sunday on or
     * after the last day; days outside the month are disabled items.
     */
    private void updateCells() {
        mCardTitle.setText(new SimpleDateFormat("MMMM yyyy").format(mDateDisplay.getTime()));
        mCardGrid.removeAllViews();

        Calendar day = new GregorianCalendar(mDateDisplay.get(Calendar.YEAR), mDateDisplay.get(Calendar.MONTH), 1);
        int month = day.get(Calendar.MONTH);
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));

        LayoutInflater inflater = LayoutInflater.from(getContext());
        do {
            ViewGroup row = (ViewGroup) inflater.inflate(R.layout.card_row, mCardGrid, false);
            for (int i = 0; i < 7; i++) {
                final CardGridItem item = new CardGridItem((Calendar) day.clone(), day.get(Calendar.MONTH) == month);
                CheckableLayout cell = (CheckableLayout) inflater.inflate(R.layout.card_cell, row, false);
                inflater.inflate(mItemLayout, cell, true);
                // The listener sits on the item view, so a renderer can make a day ignore taps
                // with setClickable(false).
                View itemView = cell.getChildAt(0);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnCellItemClick != null) {
                            mOnCellItemClick.onCellClick(v, item);
                        }
                    }
                });
                if (mOnItemRender != null) {
                    mOnItemRender.onRender(cell, item);
                } else if (itemView instanceof TextView) {
                    ((TextView) itemView).setText(item.getDayOfMonth().toString());
                    itemView.setEnabled(item.isEnabled());
                }
                row.addView(cell);
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            mCardGrid.addView(row);
        } while (day.get(Calendar.MONTH) == month);
    }

    public void setDateDisplay(Calendar dateDisplay) {
        mDateDisplay = dateDisplay;
        updateCells();
    }

    public void setItemLayout(int itemLayout) {
        mItemLayout = itemLayout;
    }

    public void setOnItemRender(OnItemRender onItemRender) {
        mOnItemRender = onItemRender;
    }

    public void setOnCellItemClick(OnCellItemClick onCellItemClick) {
        mOnCellItemClick = onCellItemClick;
    }
}
