package it.jalrofen.roma.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.jalrofen.roma.R;

/**
 * Side menu with the destinations of the tab bar plus the settings. The action-bar icon opens it
 * when the screen has unlocked it.
 */
public class NavigationDrawerFragment extends Fragment {

	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onOptionsItemSelected is called for the action-bar icon.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		// same order as the positions of NavigationTabFragment.openScreen
		String[] voci = { getString(R.string.navigation_home), getString(R.string.navigation_eventi),
				getString(R.string.navigation_preferiti), getString(R.string.navigation_trasporti),
				getString(R.string.navigation_impostazioni) };
		// Each index is the position passed to openScreen, so the settings entry is index 4, which
		// is SETTINGS.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, voci));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mDrawerLayout != null) {
					// The drawer closes even when openScreen starts nothing because that screen is
					// already shown.
					mDrawerLayout.closeDrawer(mFragmentContainerView);
				}
				NavigationTabFragment.openScreen(getActivity(), position);
			}
		});
		return listView;
	}

	/**
	 * @param fragmentId id of this fragment in the activity's layout
	 * @param drawerLayout the layout that holds the drawer
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Until setUp runs, mDrawerLayout is null: taps still open screens, but the icon does not
		// toggle the drawer.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When the drawer is locked closed, the icon is not consumed here and reaches the
		// activity.
		if (item.getItemId() == android.R.id.home && mDrawerLayout != null
				&& mDrawerLayout.getDrawerLockMode(mFragmentContainerView) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
			if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			} else {
				mDrawerLayout.openDrawer(mFragmentContainerView);
			}
			// Consumed, so the activity's own handling of the home icon does not also run.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Implemented by the activities that hold the drawer; it asks nothing of them.
	 */
	public interface NavigationDrawerCallbacks {
	}
}
