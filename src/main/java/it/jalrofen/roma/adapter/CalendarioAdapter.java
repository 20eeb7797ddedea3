/*
 * Supplies an effectively endless month-by-month pager: each page index becomes a month offset
 * from the start month given to the constructor, and a calendar card fragment is built for the
 * resulting month and year. Fragments the pager currently holds are tracked by index so a caller
 * can reach the one on screen.
 */
package it.jalrofen.roma.adapter;

import android.util.SparseArray;

import it.jalrofen.roma.fragment.CalendarCardFragment;

import java.util.Calendar;

public class CalendarioAdapter extends android.support.v4.app.FragmentStatePagerAdapter{

    private SparseArray<CalendarCardFragment> mFragmentsSparseArray;
    private int mStartMonth;
    private int mStartYear;
    /**
     * Anchor pinned to day 1 of the start month; it is never changed after construction, so every
     * page offset is measured from it.
     */
    private Calendar mStartCalendar;
    /**
     * Scratch calendar overwritten by each setMonth call and read right after it in getItem.
     */
    private Calendar mCurrentCalendar;

    public CalendarioAdapter(android.support.v4.app.FragmentManager fm, int month,int year) {
        super(fm);
        mFragmentsSparseArray = new SparseArray<CalendarCardFragment>();
        mStartMonth = month;
        mStartYear = year;
        mStartCalendar = Calendar.getInstance();
        mStartCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mStartCalendar.set(Calendar.MONTH, mStartMonth);
        mStartCalendar.set(Calendar.YEAR, mStartYear);
        mCurrentCalendar = Calendar.getInstance();
    }

    private void setMonth(int position) {
        // Resetting to the anchor first keeps offsets from piling up across calls; add then rolls
        // the year as needed, e.g. a November start plus 2 gives January of the next year.
        mCurrentCalendar.setTimeInMillis(mStartCalendar.getTimeInMillis());
        mCurrentCalendar.add(Calendar.MONTH, position);
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        // position 100 shows the start month
        int monthToSet = position - 100;
        setMonth(monthToSet);
        int currentMonth = mCurrentCalendar.get(Calendar.MONTH);
        int currentYear = mCurrentCalendar.get(Calendar.YEAR);
        CalendarCardFragment calendarioFragment = CalendarCardFragment.newInstance(currentMonth,currentYear);
        return calendarioFragment;
    }

    @Override
    public int getCount() {
        // Together with the offset of 100 in getItem, pages below 100 give months before the start
        // month.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(android.view.ViewGroup container, int position) {
        CalendarCardFragment calendarioFragment = (CalendarCardFragment)super.instantiateItem(container, position);
        // Remembered by position so getCurrentFragment can return it; destroyItem removes it
        // again.
        mFragmentsSparseArray.put(position, calendarioFragment);
        return calendarioFragment;
    }

    @Override
    public void destroyItem(android.view.ViewGroup container, int position, java.lang.Object object) {
        mFragmentsSparseArray.remove(position);
        super.destroyItem(container, position, object);
    }

    public CalendarCardFragment getCurrentFragment(int position){
        // Returns null for a position the pager has not instantiated or has already destroyed.
        return mFragmentsSparseArray.get(position);
    }
}
