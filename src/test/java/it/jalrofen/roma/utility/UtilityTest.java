/*
 * Tests Utility's helpers for dates, distances, request URLs, schedule days and event periods,
 * plus UnzipUtil, under Robolectric with the "it" qualifier so resource strings resolve in
 * Italian. The session object from getInstance is shared across tests and some tests switch it to
 * EN, so setUp puts it back to IT before each test. Every expected string depends on both that
 * session language and the Italian resources.
 */
package it.jalrofen.roma.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import it.jalrofen.roma.model.Schedule;
import it.jalrofen.roma.session.IlJalrofenSession;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class UtilityTest {

    /**
     * The Robolectric application, which supplies resources, the files folder and the info the URL
     * helper appends.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IlJalrofenSession.getInstance().setLanguage("IT");
    }

    /**
     * Gives a fixed 15:45:30 time, so tests can see which helpers keep or drop the time; month is
     * Calendar's zero-based constant.
     */
    private static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month, day, 15, 45, 30).getTime();
    }

    @Test
    public void datesFollowTheAppLanguageAndMidnightKeepsTheDay() {
        Date date = date(2014, Calendar.MARCH, 3);
        // Month names follow the session language rather than the resource qualifier: the same
        // date gives "marzo" under IT and "March" under EN.
        assertEquals("03 marzo 2014", Utility.formatDate(date, "dd MMMM yyyy"));
        IlJalrofenSession.getInstance().setLanguage("EN");
        assertEquals("03 March 2014", Utility.formatDate(date, "dd MMMM yyyy"));
        // With no pattern argument, 3 March 2014 comes out as day/month/year.
        assertEquals("03/03/2014", Utility.getStringFromDate(date));
        // The helper's 15:45:30 survives here, unlike in setMidnight.
        assertEquals("2014-03-03 15:45:30", Utility.formatHour(date, "yyyy-MM-dd HH:mm:ss"));

        Date midnight = Utility.setMidnight(date);
        // A three-argument GregorianCalendar has a 00:00:00 time, so this checks that only the
        // time of day is cleared.
        assertEquals(new GregorianCalendar(2014, Calendar.MARCH, 3).getTime(), midnight);
        // The argument is left unchanged by setMidnight.
        assertEquals(date(2014, Calendar.MARCH, 3), date);

        // The seconds of an "HH:mm:ss" string are dropped.
        assertEquals("08:30", Utility.formatTime("08:30:00"));
    }

    @Test
    public void distanceIsInKilometres() {
        // Colosseum to Pantheon, about 1.6 km
        assertEquals(1.57, Utility.distFrom(41.8902, 12.4922, 41.8986, 12.4769), 0.01);
        // Identical points must give exactly zero, hence the tight tolerance.
        assertEquals(0.0, Utility.distFrom(41.9, 12.5, 41.9, 12.5), 1e-9);
    }

    @Test
    public void urlWithInfoAppendsLanguageVersionAndPlatform() {
        String url = "http://www.citynightguide.example/?sez=JSON&p=getUpdate&after=2014-03-03+10:00:00";
        // The URL already has a query, and the info is appended after it, with the language
        // lowercased.
        assertEquals(url + "&lang=it&ver=1.0&platform=Android", Utility.getUrlWithInfo(context, url));
        IlJalrofenSession.getInstance().setLanguage("EN");
        // A bare fragment gets the same suffix, and lang follows the session change to EN.
        assertEquals("&pin=1&lang=en&ver=1.0&platform=Android", Utility.getUrlWithInfo(context, "&pin=1"));
    }

    @Test
    public void daysOfAScheduleJoinConsecutiveRuns() {
        Gson gson = new Gson();
        // Days set to 1 are included; the run lun..ven collapses to "lun-ven", and dom, which does
        // not follow ven, is added after ", ".
        assertEquals("lun-ven, dom", Utility.intervalloGiorni(gson.fromJson(
                "{\"lun\":1,\"mar\":1,\"mer\":1,\"gio\":1,\"ven\":1,\"dom\":1}", Schedule.class), context.getResources()));
        // With mar missing, lun and mer are not consecutive, so each is listed on its own.
        assertEquals("lun, mer", Utility.intervalloGiorni(gson.fromJson(
                "{\"lun\":1,\"mer\":1}", Schedule.class), context.getResources()));
        // All seven days give the resource's whole-week phrase instead of a range.
        assertEquals("tutti i giorni", Utility.intervalloGiorni(gson.fromJson(
                "{\"lun\":1,\"mar\":1,\"mer\":1,\"gio\":1,\"ven\":1,\"sab\":1,\"dom\":1}", Schedule.class), context.getResources()));
    }

    @Test
    public void eventPeriodLeavesOutWhatStartAndEndShare() {
        // A null start yields null.
        assertNull(Utility.formatPeriod(context, null, null));
        Date start = date(2014, Calendar.MARCH, 3);
        assertEquals("Il 03 marzo 2014", Utility.formatPeriod(context, start, null));
        // An end on the same day reads like a missing end.
        assertEquals("Il 03 marzo 2014", Utility.formatPeriod(context, start, date(2014, Calendar.MARCH, 3)));
        // Same month and year, so the start shows only its day.
        assertEquals("Dal 03 al 09 marzo 2014", Utility.formatPeriod(context, start, date(2014, Calendar.MARCH, 9)));
        // Same year, so only the end shows the year.
        assertEquals("Dal 03 marzo al 02 aprile 2014", Utility.formatPeriod(context, start, date(2014, Calendar.APRIL, 2)));
        // Different years, so both dates are written in full.
        assertEquals("Dal 03 marzo 2014 al 02 marzo 2015", Utility.formatPeriod(context, start, date(2015, Calendar.MARCH, 2)));
    }

    @Test
    public void unzipKeepsTheZipsFolders() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("a.png"));
        zip.write(1);
        zip.putNextEntry(new ZipEntry("sub/b.png"));
        zip.write(new byte[] {2, 3});
        // Closing finishes the archive before its bytes are read.
        zip.close();
        File dir = new File(context.getFilesDir(), "unzip");
        new UnzipUtil(new ByteArrayInputStream(bytes.toByteArray()), dir.getPath()).unzip();
        // One byte was written to the root entry.
        assertEquals(1, new File(dir, "a.png").length());
        // Two bytes in the nested entry prove that the sub folder was created.
        assertEquals(2, new File(dir, "sub/b.png").length());
    }
}
