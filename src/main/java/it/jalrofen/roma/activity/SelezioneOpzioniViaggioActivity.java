package it.jalrofen.roma.activity;

import android.os.Bundle;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.SelezioneOpzioniViaggioFragment;
import it.jalrofen.roma.model.Entity;

/**
 * Travel options for a place (ENTITY extra, from "navigate" on its detail): the transport screen's
 * options, where the planner gets the place as destination and the map shows the place.
 */
public class SelezioneOpzioniViaggioActivity extends TrasportiActivity implements SelezioneOpzioniViaggioFragment.OpzioneSelezionataCallback {

	private int mTabPosition;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra the position is 0, so the home tab is marked.
		mTabPosition = getIntent().getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);
		Entity entity = (Entity) getIntent().getSerializableExtra("it.jalrofen.roma.IlJalrofen.ENTITY");
		if (entity != null) {
			((TextView) findViewById(R.id.activity_trasporti_headerttext)).setText(entity.getNome());
		}
		// Only on first creation: after a rotation the fragment manager restores the options
		// fragment, and replacing it again would discard its state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, SelezioneOpzioniViaggioFragment.newInstance()).commit();
		}
	}

	@Override
	public void onResume() {
		// The tab is marked again on every resume, so coming back to this screen shows the right
		// tab.
		super.onResume();
		((NavigationTabFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_tab)).setCurrentTab(mTabPosition);
	}
}
