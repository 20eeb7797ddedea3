package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.CalendarioActivity;
import it.jalrofen.roma.activity.EntityListMapPreferitiActivity;
import it.jalrofen.roma.activity.HomeActivity;
import it.jalrofen.roma.activity.SettingsActivity;
import it.jalrofen.roma.activity.TrasportiActivity;

/**
 * Tab bar at the bottom of every screen: 0 home, 1 events calendar, 2 favourites, 3 transport,
 * plus the settings button.
 */
public class NavigationTabFragment extends Fragment implements View.OnClickListener {

	/**
	 * Position of the settings screen for openScreen, after the four tabs.
	 */
	public static final int SETTINGS = 4;

	/**
	 * Index order is the openScreen position; the last id, at index SETTINGS, is the settings
	 * button.
	 */
	private static final int[] TAB_IDS = { R.id.navigation_tab_home, R.id.navigation_tab_eventi,
			R.id.navigation_tab_preferiti, R.id.navigation_tab_trasporti, R.id.navigation_tab_impostazioni };

	/**
	 * -1 marks no tab until setCurrentTab is called.
	 */
	private int mCurrentTab = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_navigation_tab, container, false);
		for (int id : TAB_IDS) {
			rootView.findViewById(id).setOnClickListener(this);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A position set before the view existed is applied now.
		setCurrentTab(mCurrentTab);
	}

	/**
	 * Marks the tab of the current screen; a position outside 0-3 (such as -666) marks none.
	 */
	public void setCurrentTab(int position) {
		mCurrentTab = position;
		View rootView = getView();
		if (rootView != null) {
			// The loop stops before SETTINGS, so the settings button is never shown as selected.
			for (int i = 0; i < SETTINGS; i++) {
				rootView.findViewById(TAB_IDS[i]).setSelected(i == position);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// There is no break, but the ids are distinct, so at most one screen is opened.
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (v.getId() == TAB_IDS[i]) {
				openScreen(getActivity(), i);
			}
		}
	}

	/**
	 * Opens the screen of a tab (0-3) or the settings (SETTINGS), for the tab bar and the drawer.
	 * The screen already shown is not opened again.
	 */
	public static void openScreen(Activity activity, int position) {
		Intent intent;
		switch (position) {
		case 0:
			intent = new Intent(activity, HomeActivity.class);
			break;
		case 1:
			intent = new Intent(activity, CalendarioActivity.class);
			break;
		case 2:
			intent = new Intent(activity, EntityListMapPreferitiActivity.class);
			intent.putExtra("it.jalrofen.roma.IlJalrofen.FAVOURITE_ENTITIES", true);
			break;
		case 3:
			intent = new Intent(activity, TrasportiActivity.class);
			break;
		// Any position outside 0-3 opens the settings screen.
		default:
			intent = new Intent(activity, SettingsActivity.class);
			break;
		}
		// Class names are compared exactly, so a subclass such as SelezioneOpzioniViaggioActivity
		// does not count as TrasportiActivity, and tab 3 opens from it.
		if (activity.getClass().getName().equals(intent.getComponent().getClassName())) {
			return;
		}
		// If the target is already in the back stack, the activities above it are finished, so
		// repeated tab changes do not pile up screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// -666: the settings belong to no tab
		intent.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", position == SETTINGS ? -666 : position);
		activity.startActivity(intent);
	}
}
