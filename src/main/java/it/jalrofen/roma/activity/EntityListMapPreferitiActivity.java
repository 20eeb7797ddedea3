/*
 * Reuses the inherited list and map screen but fixes its tab position to 2, disables the action
 * bar home button, and reselects tab 2 in the navigation fragment on each resume.
 */
package it.jalrofen.roma.activity;

import android.os.Bundle;

import it.jalrofen.roma.R;
import it.jalrofen.roma.fragment.NavigationTabFragment;

public class EntityListMapPreferitiActivity extends EntityListMapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so it overrides any value the superclass assigned during
        // creation.
        mTabPosition = 2;
        getSupportActionBar().setHomeButtonEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        NavigationTabFragment fragment = (NavigationTabFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_tab);
        fragment.setCurrentTab(2);
    }
}
