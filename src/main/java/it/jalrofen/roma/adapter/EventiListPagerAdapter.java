/*
 * Gives a view pager one events-list page per date, in the order of the date list passed to the
 * constructor. Instantiated pages are recorded by position so the caller can get the fragment now
 * shown.
 */
package it.jalrofen.roma.adapter;

import android.util.SparseArray;

import it.jalrofen.roma.fragment.EventiListFragment;

import java.util.Date;
import java.util.List;

public class EventiListPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    /*Fragment lista eventi*/
    private SparseArray<EventiListFragment> mFragmentSparseArray = new SparseArray<EventiListFragment>();
    private List<Date> mDatesList;

    public EventiListPagerAdapter(android.support.v4.app.FragmentManager fm, List<Date> mDatesList) {
        super(fm);
        // Keeps the caller's list rather than a copy; getCount and getItem read it on demand.
        this.mDatesList = mDatesList;
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the fragment manager holds no fragment for
        // this position yet.
        EventiListFragment eventiListFragment = EventiListFragment.newInstance(mDatesList.get(position));
        return eventiListFragment;
    }

    @Override
    public int getCount() {
        return mDatesList.size();
    }

    @Override
    public Object instantiateItem(android.view.ViewGroup container, int position) {
        EventiListFragment eventiListFragment = (EventiListFragment)super.instantiateItem(container, position);
        // super may return a fragment the manager already held; either way it is recorded here
        // until destroyItem removes it.
        mFragmentSparseArray.put(position, eventiListFragment);
        return eventiListFragment;
    }

    @Override
    public void destroyItem(android.view.ViewGroup container, int position, java.lang.Object object) {
        mFragmentSparseArray.remove(position);
        super.destroyItem(container, position, object);
    }

    public EventiListFragment getCurrentFragment(int position){
        // Null when that position has no live page.
        return mFragmentSparseArray.get(position);
    }


}
