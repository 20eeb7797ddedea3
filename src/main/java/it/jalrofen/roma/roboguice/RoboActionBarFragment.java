package it.jalrofen.roma.roboguice;

import roboguice.fragment.RoboFragment;

/**
 * Support fragment with RoboGuice injection: members at onCreate, @InjectView at onViewCreated.
 */
public class RoboActionBarFragment extends RoboFragment {
}
