/*
 * Shows one month as a calendar card and marks the days that have events. onCreate reads the month
 * and year from the arguments. onViewCreated starts a background query for per-day event counts,
 * and a blocking spinner shows while it runs. When the query succeeds, initCalendar configures the
 * card. The result map allDatesWithEvents is read both by the cell renderer, which draws the
 * badges and colours, and by the click listener, which passes a day with events to the hosting
 * activity through CalendarCardCallbacks.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.CheckableLayout;
import com.wt.calendarcard.OnCellItemClick;
import com.wt.calendarcard.OnItemRender;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.QueryAsyncTask;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.commons.lang3.time.DateUtils;

import roboguice.inject.InjectView;

public class CalendarCardFragment extends RoboActionBarFragment {
	
	/**
	 * Month as java.util.Calendar counts it, from 0 for January to 11 for December, because it is
	 * passed straight to GregorianCalendar and Calendar.MONTH.
	 */
	private int mMonth;
	private int mYear;
	private CalendarCardCallbacks mCallbacks;
	/**
	 * Event count per day for the shown month, as returned by the database. It stays null until
	 * the query has run, and initCalendarTask uses that null to decide whether to query.
	 */
	private HashMap<Date, Long> allDatesWithEvents;
	private DatabaseAccess mDatabaseAccess;
	
	@InjectView (R.id.fragment_calendarcard_calendar)
	private CalendarCard mCalendarCard;
	
	private ProgressDialog mProgressDialog;

	/**
	 * mMonth and mYear go in the arguments bundle, so a fragment recreated by the system reads
	 * them back in onCreate.
	 */
	public static CalendarCardFragment newInstance(int month, int year) {
		CalendarCardFragment calendarCardFragment = new CalendarCardFragment();
		Bundle args = new Bundle();
		calendarCardFragment.setArguments(args);
		args.putInt("month", month);
		args.putInt("year", year);
		return calendarCardFragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDatabaseAccess = DatabaseAccess.getInstance(getActivity());
        mMonth = getArguments().getInt("month");
        mYear = getArguments().getInt("year");
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_calendarcard, container, false);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		initCalendarTask();
	}
	
	/**
	 * The query runs only while the map is null, so a second call after a successful load starts
	 * no task and opens no dialog. The dialog cannot be cancelled by a touch or by back, so the
	 * screen stays blocked until the success callback dismisses it.
	 */
	private void initCalendarTask() {
		if (allDatesWithEvents == null) {
			Runnable runnableQuery = new Runnable() {
				@Override
				public void run() {
					query();
				}
			};

			QueryAsyncTask queryAsyncTask = new QueryAsyncTask(
					new QueryAsyncTask.QueryAsyncTaskCallbacks() {

						@Override
						public void onQueryAsyncTaskSuccess() {
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}

							// a card whose screen was made again meanwhile is gone; its new one queries again
							if (getActivity() != null)
								initCalendar();
						}
					});
			
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(getResources().getString(R.string.recupero_dati));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

			queryAsyncTask.execute(runnableQuery, null);
		}
	}
	
	/**
	 * Runs on the background task. It fills allDatesWithEvents for the range from the 1st of the
	 * month at midnight up to the month's last day.
	 */
	private void query() {
		Calendar calendarStart = new GregorianCalendar(mYear, mMonth, 1);

		// The end starts from the current instant, so it keeps today's time of day rather than
		// midnight.
		Calendar calendarEnd = new GregorianCalendar();
		// The 1st first, so today's day of month does not roll a shorter month into the next.
		calendarEnd.set(Calendar.DAY_OF_MONTH, 1);
		calendarEnd.set(Calendar.YEAR, mYear); 
		calendarEnd.set(Calendar.MONTH, mMonth);
		// getActualMaximum depends on the month just set, so for mMonth 3 (April) it gives 30, and
		// for February it gives 28 or 29 depending on the year.
		calendarEnd.set(Calendar.DAY_OF_MONTH, calendarEnd.getActualMaximum(Calendar.DAY_OF_MONTH));

		allDatesWithEvents = mDatabaseAccess.getAllDatesWithEvents(calendarStart.getTime(), calendarEnd.getTime());
	}
	
	/**
	 * Must run after the query, because both the renderer and the click listener read
	 * allDatesWithEvents. init is called last, so the layout, displayed month and listeners are in
	 * place before the card builds its cells.
	 */
	private void initCalendar() {
		Calendar calendar = new GregorianCalendar(mYear, mMonth, 1);
		mCalendarCard.setItemLayout(R.layout.item_calendarcard);
        mCalendarCard.setDateDisplay(calendar);
		mCalendarCard.setOnItemRender(new OnItemRender() {
			
			@Override
			public void onRender(CheckableLayout v, CardGridItem item) {
				calendarCellRenderer(v, item);
			}
		});
		
		mCalendarCard.setOnCellItemClick(new OnCellItemClick() {
			
			@Override
			public void onCellClick(View v, CardGridItem item) {
				if(item.isEnabled()) {
					// The lookup key is the Date of the clicked cell. Only a positive count
					// forwards the click, so days without events do nothing.
					Long events = allDatesWithEvents.get(item.getDate().getTime());
			        if (events > 0) {
						mCallbacks.onCellClick(item.getDate().getTime());  			
			        }	
				}
			}
		});
		
		mCalendarCard.init(getActivity());	
	}
	
	/**
	 * Returns the 1st of the shown month at the current time of day. The day is set to 1 before
	 * the month for the same roll-over reason as in query.
	 */
	public Date getDate() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.MONTH, mMonth);
		c.set(Calendar.YEAR, mYear);
		return c.getTime();
	}
	
	/**
	 * Cells outside the shown month come in disabled and are only greyed. For enabled cells, the
	 * date is rebuilt from mYear, mMonth and the cell's day and then truncated to midnight so it
	 * matches the map's day keys.
	 */
	private void calendarCellRenderer(CheckableLayout v, CardGridItem item) {
		RelativeLayout layout = (RelativeLayout) v.getChildAt(0);
		TextView day = (TextView) layout.findViewById(R.id.day);
		TextView badge = (TextView) layout.findViewById(R.id.badge);
		day.setText(item.getDayOfMonth().toString());
		
		if (item.isEnabled()) {
	        Calendar cal = DateUtils.truncate(new GregorianCalendar(mYear, mMonth, item.getDayOfMonth()), Calendar.DAY_OF_MONTH);
	        Long events = allDatesWithEvents.get(cal.getTime());
	        // A day with events gets its count as the badge text, an event background and white
	        // text. Any other day hides the badge, is made non-clickable and gets a white
	        // background.
	        if (events > 0) {
				badge.setText(String.valueOf(events));
				layout.setBackgroundResource(R.drawable.bg_calendar_with_event);
				day.setTextColor(getResources().getColor(R.color.white));
	        } else {
				badge.setVisibility(View.GONE);
				layout.setClickable(false);
				layout.setBackgroundColor(getResources().getColor(R.color.white));
	        }
			
		} else {
			badge.setVisibility(View.GONE);
			day.setTextColor(getResources().getColor(R.color.grey));
		}
	}
	
	/**
	 * The host activity must implement CalendarCardCallbacks. If it does not, attaching fails with
	 * a ClassCastException naming the activity's class.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallbacks = (CalendarCardCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName()
					+ " must implement CalendarCardCallbacks");
		}
	}
	
	public interface CalendarCardCallbacks {
		void onCellClick(Date date);
	}
}
