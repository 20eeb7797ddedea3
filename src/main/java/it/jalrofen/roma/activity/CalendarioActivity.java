/*
 * Shows a month calendar as a ViewPager of CalendarCardFragment pages supplied by
 * CalendarioAdapter. onCreate builds the starting month from optional month and year intent
 * extras, hands it to the adapter and selects page 100. The previous and next buttons then move
 * the pager one position, and onPageSelected rewrites the month header from the selected page's
 * date. A tapped day arrives through onCellClick and opens EventiListActivity with that date. The
 * custom action bar image returns to HomeActivity, the navigation drawer is kept locked closed,
 * and onResume highlights navigation tab 1.
 */
package it.jalrofen.roma.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.adapter.CalendarioAdapter;
import it.jalrofen.roma.fragment.CalendarCardFragment;
import it.jalrofen.roma.fragment.NavigationDrawerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.utility.Utility;

import java.util.Calendar;
import java.util.Date;

import roboguice.inject.InjectView;

public class CalendarioActivity extends RoboActionBarActivity implements CalendarCardFragment.CalendarCardCallbacks, View.OnClickListener, ViewPager.OnPageChangeListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * RoboGuice fills these views once setContentView has run, so each id must exist in
     * activity_calendario and the fields are usable from onCreate onward.
     */
    @InjectView(R.id.fragment_calendario_prev_month_button)
    ImageButton mPrevMonthButton;

    @InjectView(R.id.fragment_calendario_next_month_button)
    ImageButton mNextMonthButton;

    @InjectView(R.id.activity_calendario_headerttext)
    TextView mHeaderTextView;

    @InjectView(R.id.calendar_text)
    TextView mCalendarTextView;

    @InjectView(R.id.viewPager)
    ViewPager mCalendarioViewPager;

    private CalendarioAdapter mPagerAdapter;

    /**
     * Zero-based month and the year from the intent; -1 when an extra is absent, which keeps the
     * current month.
     */
    private int mMonthForCalendar;
    private int mYearForCalendar;

    /**
     * First day of the month shown when the activity opens; it is only read in onCreate.
     */
    private Calendar currentDate;

    private DrawerLayout mDrawerLayout;
    private ActionBar mActionBar;
    private NavigationDrawerFragment mNavigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendario);

        // check custom parameters
        Intent intent = getIntent();
        if (intent != null) {
            // The month is fed to Calendar.MONTH, so 0 means January and 11 means December.
            mMonthForCalendar = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.MONTH_FOR_CALENDAR", -1);
            mYearForCalendar = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.YEAR_FOR_CALENDAR", -1);
        }

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; its layout params come from setCustomView below, filling the
        // whole action bar.
        View v = mInflater.inflate(R.layout.actionbar, null);
        ImageView actionBarImageView = (ImageView) v.findViewById(R.id.action_bar_image);
        if (actionBarImageView != null) {
            actionBarImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CalendarioActivity.this, HomeActivity.class);
                    // CLEAR_TOP finishes the activities above an existing HomeActivity in the task
                    // instead of stacking a copy on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
        mActionBar.setCustomView(v, layoutParams);

        // set up the drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_menu_rootlayout);

        // The drawer exists only in layouts that declare it; when it is present, the drawer
        // fragment must be in the layout too, and locking it closed stops swipes from opening it.
        if (mDrawerLayout != null) {
            mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_fragment);
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer_fragment, mDrawerLayout);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        currentDate = Calendar.getInstance();
        // Day 1 is set before the month changes so a lenient Calendar cannot roll over: on the
        // 31st, switching to a 30-day month would otherwise land on the 1st of the following
        // month.
        currentDate.set(Calendar.DAY_OF_MONTH, 1);
        // Both extras must be non-negative; with either one missing, today's month and year stay.
        if (mMonthForCalendar >= 0) {
            if (mYearForCalendar >= 0) {
                currentDate.set(Calendar.MONTH, mMonthForCalendar);
                currentDate.set(Calendar.YEAR, mYearForCalendar);
            }
        }

        // Position 100 is selected first, leaving positions 0 to 99 before it to page back
        // through.
        mPagerAdapter = new CalendarioAdapter(getSupportFragmentManager(), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.YEAR));
        mCalendarioViewPager.setAdapter(mPagerAdapter);
        mCalendarioViewPager.setCurrentItem(100);
        // The listener is attached after setCurrentItem, so the initial selection never reaches
        // onPageSelected and the first header is set directly just below.
        mCalendarioViewPager.setOnPageChangeListener(this);
        mNextMonthButton.setOnClickListener(this);
        mPrevMonthButton.setOnClickListener(this);

        // The pattern MMMM yyyy gives the full month name followed by a four-digit year.
        mCalendarTextView.setText(Utility.formatDate(currentDate.getTime(), "MMMM yyyy"));
        mHeaderTextView.setText(R.string.eventi);

        // remove the title from the actionbar
        ActionBar actionBar = getSupportActionBar();
        // Home is disabled and the title cleared so the custom view carries the header.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setTitle(null);

        Utility.centerAppIcon(v, this);
        // Get tracker.
        String trackResourccee = this.getResources().getString(R.string.tracking_calendario);
        // The same calendar tracking string goes to Google Analytics and fills all three ShinyStat
        // arguments.
        Utility.trackForGoogleAnalytics(this, trackResourccee);
        Utility.trackForShinyStat(this, trackResourccee, trackResourccee, trackResourccee);
    }

    @Override
    public void onResume() {
        super.onResume();
        NavigationTabFragment navigationTabFragment = (NavigationTabFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_tab);
        // Tab 1 is also the TAB_POSITION this activity passes to FilterActivity and
        // EventiListActivity.
        navigationTabFragment.setCurrentTab(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.calendario, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The filter item opens FilterActivity and returns true; any other item is left to the
        // superclass.
        switch (id) {
            case R.id.search_filter: {
                Intent intent = new Intent(this, FilterActivity.class);
                intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 1);
                startActivity(intent);
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int buttonId = v.getId();
        // Both buttons trigger the same pager move as a swipe, so onPageSelected updates the
        // header; a move before the first or past the last page is clamped by ViewPager.
        switch (buttonId) {
            case R.id.fragment_calendario_prev_month_button: {
                // previous page
                mCalendarioViewPager.setCurrentItem(mCalendarioViewPager.getCurrentItem() - 1);
                break;
            }
            case R.id.fragment_calendario_next_month_button: {
                // next page
                mCalendarioViewPager.setCurrentItem(mCalendarioViewPager.getCurrentItem() + 1);
                break;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // The adapter is asked for the fragment it holds at this position, and that fragment's
        // date drives the header text.
        CalendarCardFragment calendarioFragment = mPagerAdapter.getCurrentFragment(position);
        // After a recreation the page is selected before it is laid out: its restored fragment.
        if (calendarioFragment == null)
            calendarioFragment = (CalendarCardFragment) mPagerAdapter.instantiateItem(mCalendarioViewPager, position);
        // Uses the same MMMM yyyy pattern as the initial header, so swipes and button presses show
        // identical formatting.
        mCalendarTextView.setText(Utility.formatDate(calendarioFragment.getDate(), "MMMM yyyy"));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    @Override
    public void onCellClick(Date selectedDate) {
        // The Date is passed as a Serializable extra together with tab position 1.
        Intent intent = new Intent(CalendarioActivity.this, EventiListActivity.class);
        intent.putExtra("it.jalrofen.roma.IlJalrofen.DATE", selectedDate);
        intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 1);
        CalendarioActivity.this.startActivity(intent);
    }
}
