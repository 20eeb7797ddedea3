/*
 * Drives the search and filter screen from Home and checks both its validation messages and the
 * result lists it opens. Each test fills the database through BrowseData.fill with the device at
 * the Pantheon and opens the filter from Home's search menu. It then alternates ticking rows,
 * typing a text and pressing confirm. A confirm either shows a yes/no dialog, whose text is
 * returned, or starts the results screen, which BrowseData.next builds and waits on. The filter
 * screen stays open between searches, so ticks add up within one test.
 */
package it.jalrofen.roma.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.TreeSet;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.EntityListMapActivity;
import it.jalrofen.roma.activity.FilterActivity;
import it.jalrofen.roma.activity.HomeActivity;

/** J5: search and filter, from Home's search menu; the device is at the Pantheon. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	private Activity filterFromHome() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, BrowseData.fill(BrowseData.at(41.8986, 12.4769))).setup().get();
		shadowOf(home).clickMenuItem(R.id.search_filter);
		return BrowseData.next(home, FilterActivity.class);
	}

	/** Ticks the box of the row (0 all, 1 recommended; then the top categories). */
	private static void tick(Activity filter, int row) {
		// Rows 0 and 1 are the two static boxes. From row 2 on, the index moves into the category
		// list, so row 2 is its first child and row 3 its second.
		ViewGroup statics = (ViewGroup) filter.findViewById(R.id.fragment_filter_staticfilterslayout);
		ViewGroup categories = (ViewGroup) filter.findViewById(R.id.fragment_filter_filterlist);
		ViewGroup item = (ViewGroup) (row < 2 ? statics.getChildAt(row) : categories.getChildAt(row - 2));
		item.findViewById(R.id.item_filterlist_checkbox).performClick();
	}

	private static String confirm(Activity filter, String text) {
		// Clearing the dialogs recorded so far stops a dialog from an earlier confirm being
		// returned for this one.
		ShadowDialog.reset();
		((EditText) filter.findViewById(R.id.fragment_filter_searchtext)).setText(text);
		filter.findViewById(R.id.fragment_filter_button).performClick();
		// Idling the main looper lets the work posted by the click run before the dialog is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		// Null means no dialog came up: the filter was accepted and started a results screen,
		// which the caller then takes with BrowseData.next.
		return ShadowDialog.getLatestDialog() == null ? null : ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_dialog_text)).getText().toString();
	}

	@Test
	public void textSearchInAllCategoriesIsOrderedByWeight() throws Exception {
		Activity filter = filterFromHome();
		assertNull(confirm(filter, "piazza"));
		Activity results = BrowseData.next(filter, EntityListMapActivity.class);
		// With no category chosen, the header holds only the typed text in quotes.
		assertEquals("\"piazza\"", ((TextView) results.findViewById(R.id.fragment_entitylist_header)).getText().toString());
		// name 6, type 3, address 2, variants 1, description 1 a match; + priority + 1 / (1 + km)
		assertEquals(Arrays.asList("Piazza Navona", "Pantheon", "Sant'Eustachio Il Caffè", "Trevi Fountain", "Capitoline Museums",
				"Colosseum", "Tosca at the Opera House", "Porta Portese market", "Jazz at Villa Celimontana", "Borghese Gallery",
				"Run along the Imperial Fora"), BrowseData.names(results));
	}

	@Test
	public void categoriesRecommendedAndTheCodesMessages() throws Exception {
		Activity filter = filterFromHome();
		// Row 0 toggles the all-categories box. With nothing chosen and no text, the confirm
		// answers with the select-a-category message.
		tick(filter, 0);
		assertEquals(filter.getString(R.string.selezionare_categoria), confirm(filter, ""));
		tick(filter, 2);
		// Two letters are too few and bring the minimum-length message; the six letters of the
		// next call pass.
		assertEquals(filter.getString(R.string.minimo_tre_caratteri), confirm(filter, "mu"));
		assertNull(confirm(filter, "museum"));
		Activity museums = BrowseData.next(filter, EntityListMapActivity.class);
		// The header joins the quoted text and the name of the chosen category, the first row of
		// the category list.
		assertEquals("\"museum\" - Culture", ((TextView) museums.findViewById(R.id.fragment_entitylist_header)).getText().toString());
		assertEquals(Arrays.asList("Capitoline Museums", "Vatican Museums"), BrowseData.names(museums));

		// recommended with a category: its recommended places; recommended alone: all of them, with the typed words
		tick(filter, 1);
		assertNull(confirm(filter, ""));
		Activity recommended = BrowseData.next(filter, EntityListMapActivity.class);
		// TreeSet compares the names as sets, so these checks leave the order of the recommended
		// list aside.
		assertEquals(new TreeSet<String>(Arrays.asList("Capitoline Museums", "Colosseum", "Pantheon", "Piazza Navona", "Vatican Museums")),
				new TreeSet<String>(BrowseData.names(recommended)));
		// Ticking row 2 again clears the category, which leaves recommended alone together with
		// the typed text.
		tick(filter, 2);
		assertNull(confirm(filter, "piazza"));
		recommended = BrowseData.next(filter, EntityListMapActivity.class);
		assertEquals(new TreeSet<String>(Arrays.asList("Capitoline Museums", "Colosseum", "Jazz at Villa Celimontana", "Pantheon", "Piazza Navona",
				"Sant'Eustachio Il Caffè")), new TreeSet<String>(BrowseData.names(recommended)));

		// Pressing the close control finishes the filter screen itself.
		filter.findViewById(R.id.chiudi_dialog).performClick();
		assertTrue(filter.isFinishing());
	}
}
