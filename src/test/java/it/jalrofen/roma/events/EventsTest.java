/*
 * Robolectric tests of the events list by day and of the monthly calendar, with every date
 * measured from today: expected dates come from day(n) and expected badges from COUNTS. The list
 * pages with previous and next buttons, and assertPage drives the pager's scroll by hand before
 * reading the date and the rows of the current page. The calendar tests read the day cells of the
 * current month's card through days, which first waits for the months' progress dialogs to close,
 * and tap only after that wait. The last test also queries DatabaseAccess directly to check that
 * an event spanning several days is counted on each of them.
 */
package it.jalrofen.roma.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import apphost.Host;
import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.CalendarioActivity;
import it.jalrofen.roma.activity.EntityActivity;
import it.jalrofen.roma.activity.EventiListActivity;
import it.jalrofen.roma.activity.HomeActivity;
import it.jalrofen.roma.adapter.CalendarioAdapter;
import it.jalrofen.roma.adapter.EventiListPagerAdapter;
import it.jalrofen.roma.browse.BrowseData;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.utility.Utility;

/** J9 the events of a day, J10 the events calendar, on the events of stubs/data/schede.json. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	/** Events a day, from today on (schede.json: days 0, 1, 2-8, 4, 12, 18-20), none after. */
	private static final long[] COUNTS = { 1, 1, 1, 1, 2, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0 };

	@Test
	public void eventsOfADayFromHome() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, BrowseData.fill(null)).setup().get();
		// Home's fragment view is itself the ListView.
		ListView homeList = (ListView) home.getSupportFragmentManager().findFragmentByTag("home").getView();
		// Position 0 is skipped; each later row that has an event date view is clicked.
		for (int position = 1; position < homeList.getAdapter().getCount(); position++) {
			// getView with a null convertView builds a new row only to inspect its layout, and
			// that row is what the click passes.
			View row = homeList.getAdapter().getView(position, null, homeList);
			if (row.findViewById(R.id.item_home_list_event_data) != null) {
				homeList.performItemClick(row, position, 0);
			}
		}
		EventiListActivity events = open(home, EventiListActivity.class);
		assertPage(events, 0, "Concert at the Auditorium");
		// Next and previous move one day at a time here, because days 0, 1 and 2 all have events;
		// day 2 shows the exhibition that spans several days.
		events.findViewById(R.id.activity_eventi_list_nextbutton).performClick();
		assertPage(events, 1, "Tosca at the Opera House");
		events.findViewById(R.id.activity_eventi_list_nextbutton).performClick();
		assertPage(events, 2, "Exhibition at the Scuderie del Quirinale");
		events.findViewById(R.id.activity_eventi_list_prevbutton).performClick();
		assertPage(events, 1, "Tosca at the Opera House");

		ListView list = (ListView) page(events).findViewById(R.id.fragment_eventi_list_list);
		// Row 0 on day 1 is Tosca, the only event that day.
		list.performItemClick(list.getChildAt(0), 0, 0);
		EntityActivity detail = open(events, EntityActivity.class);
		assertEquals("Tosca at the Opera House", ((Entity) detail.getIntent().getSerializableExtra("it.jalrofen.roma.IlJalrofen.ENTITY")).getNome());

		// Tapping the date opens the calendar on the month of the shown day.
		events.findViewById(R.id.activity_eventi_list_datetext).performClick();
		CalendarioActivity calendar = open(events, CalendarioActivity.class);
		// day(1) is used, not today, so that on the last day of a month the expected header is the
		// next month.
		assertEquals(Utility.formatDate(day(1), "MMMM yyyy"), ((TextView) calendar.findViewById(R.id.calendar_text)).getText().toString());
	}

	@Test
	public void calendarFromTabOne() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, BrowseData.fill(null)).setup().get();
		home.findViewById(R.id.navigation_tab_eventi).performClick();
		CalendarioActivity calendar = open(home, CalendarioActivity.class);
		Calendar month = Calendar.getInstance();
		assertMonth(calendar, month);
		tap(calendar, R.id.fragment_calendario_next_month_button);
		month.add(Calendar.MONTH, 1);
		assertMonth(calendar, month);
		// Two next taps and then two previous taps end on the current month, each tap first
		// waiting for that month's queries.
		tap(calendar, R.id.fragment_calendario_next_month_button);
		tap(calendar, R.id.fragment_calendario_prev_month_button);
		tap(calendar, R.id.fragment_calendario_prev_month_button);

		// days starts at the month's day 1, so today's cell is at index DAY_OF_MONTH − 1.
		days(calendar).get(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1).performClick();
		EventiListActivity events = open(calendar, EventiListActivity.class);
		assertPage(events, 0, "Concert at the Auditorium");
		// The list opened from the calendar carries tab position 1.
		assertEquals(1, events.getIntent().getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", -1));
	}

	/** A turned screen shows again the month it showed, with its counts. */
	@Test
	public void calendarKeepsItsMonthWhenRecreated() throws Exception {
		// The data is filled before the activity is built directly, without passing through Home.
		BrowseData.fill(null);
		ActivityController<CalendarioActivity> controller = Robolectric.buildActivity(CalendarioActivity.class).setup();
		// Waits for the first month's queries, so recreation happens on a loaded screen.
		days(controller.get());
		controller.recreate();
		assertMonth(controller.get(), Calendar.getInstance());
		tap(controller.get(), R.id.fragment_calendario_next_month_button);
		controller.recreate();
		Calendar next = Calendar.getInstance();
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		assertMonth(controller.get(), next);
	}

	/** Previous and next skip the days without events; the last date with events says there is none after. */
	@Test
	public void datesWithEventsAndEventsOverSeveralDays() throws Exception {
		BrowseData.fill(null);
		EventiListActivity events = Robolectric.buildActivity(EventiListActivity.class, listOn(day(12))).setup().get();
		assertPage(events, 12, "Run along the Imperial Fora");
		// From day 12, previous skips days 9 to 11, which have no events, and lands on day 8.
		events.findViewById(R.id.activity_eventi_list_prevbutton).performClick();
		assertPage(events, 8, "Exhibition at the Scuderie del Quirinale");
		// From day 8, the first next reaches day 12 and the second skips to day 18.
		events.findViewById(R.id.activity_eventi_list_nextbutton).performClick();
		events.findViewById(R.id.activity_eventi_list_nextbutton).performClick();
		assertPage(events, 18, "Jazz at Villa Celimontana");

		events = Robolectric.buildActivity(EventiListActivity.class, listOn(day(20))).setup().get();
		// Day 20 is the last day with events, so next stays on it and shows the no-events dialog.
		events.findViewById(R.id.activity_eventi_list_nextbutton).performClick();
		assertPage(events, 20, "Jazz at Villa Celimontana");
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
		assertEquals(events.getString(R.string.no_eventi),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_dialog_text)).getText().toString());

		// the exhibition, from day 2 to day 8, counts on each of its days and on no other
		DatabaseAccess db = DatabaseAccess.getInstance(events);
		// Days without events must map to 0; a missing key would return null and fail against
		// COUNTS' 0.
		Map<Date, Long> counts = db.getAllDatesWithEvents(day(0), day(21));
		for (int n = 0; n <= 21; n++) {
			// The keys are midnight dates, so day(n) has to equal them exactly.
			assertEquals("day " + n, (Long) COUNTS[n], counts.get(day(n)));
		}
		List<String> exhibition = new ArrayList<String>();
		// Days 1 and 9 bound the exhibition and must not contain it.
		for (int n = 1; n <= 9; n++) {
			exhibition.add(n + ":" + names(db.getEventsInDate(day(n))).contains("Exhibition at the Scuderie del Quirinale"));
		}
		assertEquals("[1:false, 2:true, 3:true, 4:true, 5:true, 6:true, 7:true, 8:true, 9:false]", exhibition.toString());
	}

	/** Today's midnight plus n days. */
	private static Date day(int n) {
		Calendar c = Calendar.getInstance();
		c.setTime(Utility.setMidnight(new Date()));
		// Adding DATE on a Calendar keeps local midnight across daylight-saving changes, which
		// adding n × 86400000 ms would not.
		c.add(Calendar.DATE, n);
		return c.getTime();
	}

	private static Intent listOn(Date date) {
		Intent intent = new Intent();
		intent.putExtra("it.jalrofen.roma.IlJalrofen.DATE", date);
		// The extras are the ones the calendar sends; a tab position of 1 matches what
		// calendarFromTabOne expects.
		intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 1);
		return intent;
	}

	/** Builds the activity the screen started, after checking its class. */
	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lets the pager's scroll run its frames (as the screen draws them), then checks the date and the names shown. */
	private static void assertPage(EventiListActivity events, int day, String... names) {
		ViewPager pager = (ViewPager) events.findViewById(R.id.viewPager);
		// Sixty 16 ms frames are about one second of animation, and computeScroll moves the
		// scroller on each frame, since no real drawing drives it here.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
		assertEquals(Utility.formatDate(day(day), "dd MMMM yyyy"), ((TextView) events.findViewById(R.id.activity_eventi_list_datetext)).getText().toString());
		List<String> shown = new ArrayList<String>();
		ListView list = (ListView) page(events).findViewById(R.id.fragment_eventi_list_list);
		// Only the rows laid out as children are read, so the names compared are the ones on
		// screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(((TextView) list.getChildAt(i).findViewById(R.id.item_eventi_name)).getText().toString());
		}
		assertEquals(Arrays.asList(names), shown);
	}

	private static View page(EventiListActivity events) {
		ViewPager pager = (ViewPager) events.findViewById(R.id.viewPager);
		return ((EventiListPagerAdapter) pager.getAdapter()).getCurrentFragment(pager.getCurrentItem()).getView();
	}

	private static List<String> names(List<Entity> entities) {
		List<String> names = new ArrayList<String>();
		for (Entity entity : entities) {
			names.add(entity.getNome());
		}
		return names;
	}

	/** The user taps a month button when the progress dialogs let go of the screen. */
	private static void tap(CalendarioActivity calendar, int button) {
		// Waits for the progress dialogs first, so that the click reaches a screen the dialogs no
		// longer hold.
		days(calendar);
		calendar.findViewById(button).performClick();
	}

	/** The header names the month, each day's badge counts its events ("" for none). */
	private static void assertMonth(CalendarioActivity calendar, Calendar month) {
		assertEquals(Utility.formatDate(month.getTime(), "MMMM yyyy"), ((TextView) calendar.findViewById(R.id.calendar_text)).getText().toString());
		Map<Integer, String> expected = new TreeMap<Integer, String>();
		Map<Integer, String> shown = new TreeMap<Integer, String>();
		List<View> days = days(calendar);
		for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
			Calendar c = (Calendar) month.clone();
			c.set(Calendar.DAY_OF_MONTH, d);
			// Rounding absorbs days of 23 or 25 hours: for example, 23 h / 24 h = 0.958 rounds to
			// an offset of 1.
			int offset = (int) Math.round((Utility.setMidnight(c.getTime()).getTime() - day(0).getTime()) / 86400000.0);
			// Days before today or beyond COUNTS' 22 entries expect no events.
			long n = offset >= 0 && offset < COUNTS.length ? COUNTS[offset] : 0;
			expected.put(d, n > 0 ? String.valueOf(n) : "");
			TextView badge = (TextView) days.get(d - 1).findViewById(R.id.badge);
			// A hidden badge counts as "", so zero counts are compared whether the badge is hidden
			// or left empty.
			shown.put(d, badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "");
		}
		assertEquals(expected, shown);
	}

	/** The cells of the month's days (from its 1 to the next month's 1), once the months' queries are in. */
	private static List<View> days(CalendarioActivity calendar) {
		// the months' progress dialogs hold the screen until their queries are in
		assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000));
		ViewPager pager = (ViewPager) calendar.findViewById(R.id.viewPager);
		View card = ((CalendarioAdapter) pager.getAdapter()).getCurrentFragment(pager.getCurrentItem()).getView();
		List<View> days = new ArrayList<View>();
		ViewGroup grid = (ViewGroup) card.findViewById(R.id.cardGrid);
		// The grid is rows of cells, and the first child of each cell holds the day number.
		for (int r = 0; r < grid.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) grid.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				View item = ((ViewGroup) row.getChildAt(c)).getChildAt(0);
				// Collecting starts at the first cell showing "1", which skips the previous
				// month's trailing days, and stops at the next "1", the following month's first
				// day; if no second "1" appears, every cell after the first is kept.
				boolean first = "1".equals(((TextView) item.findViewById(R.id.day)).getText().toString());
				if (first && !days.isEmpty()) {
					return days;
				}
				if (first || !days.isEmpty()) {
					days.add(item);
				}
			}
		}
		return days;
	}
}
