/*
 * Lists the events of one day, passed in as a Date argument, by querying the database when the
 * view is created. Each event gets its category colour and id, plus its distance when a current
 * location is known. The adapter is built in onCreateView and attached to the list in
 * onViewCreated. Taps go to the host activity, which must implement EventiListCallbacks.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.jalrofen.roma.R;
import it.jalrofen.roma.adapter.EventiListAdapter;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class EventiListFragment extends RoboActionBarFragment implements AdapterView.OnItemClickListener {

	private static final String DATE_TO_DISPLAY = "DATE_TO_DISPLAY";
	/**
	 * The date is stored in the arguments so it survives re-creation of the fragment. Without it
	 * mDateToDisplay stays null, and null is what the query receives.
	 */
	public static EventiListFragment newInstance(Date dateToDisplay) {
		EventiListFragment eventiListFragment = new EventiListFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable(DATE_TO_DISPLAY, dateToDisplay);
		eventiListFragment.setArguments(bundle);

		return eventiListFragment;
	}

	private EventiListCallbacks mEventiListCallbacks;
	private EventiListAdapter mEventiListAdapter;
	private List<Entity> mEventList;

	@InjectView(R.id.fragment_eventi_list_list)
	private ListView mEventiListView;

	@InjectView(R.id.empty_list_view)
	private TextView mEmptyListTextView;

	private Date mDateToDisplay;

	/**
	 * Session singleton, read for the current location.
	 */
	IlJalrofenSession session = IlJalrofenSession.getInstance();

	private DatabaseAccess mDatabaseAccess;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_eventi_list, container, false);

		Bundle bundle = getArguments();
		if( bundle != null && bundle.containsKey(DATE_TO_DISPLAY)){
			mDateToDisplay = (Date) bundle.get(DATE_TO_DISPLAY);
		}

		mDatabaseAccess = DatabaseAccess.getInstance(getActivity());

		// Loading happens in onCreateView, so the day is queried again each time the view is
		// recreated.
		mEventList = getEventiList();
		// A failed query gives null; the day then shows as one without events.
		if (mEventList == null) {
			mEventList = new ArrayList<Entity>();
		}

		if (mEventList != null) {

			// The category colour and id are copied onto each event for the adapter's use.
			for (Entity entity : mEventList) {

				if (entity != null) {
					Category category = mDatabaseAccess.getCategoryByEntityId(entity.getId());

					if (category != null) {
						entity.setCategoryColor(category.getColore());
						entity.setCategoryId(category.getId());
					}
				}
			}
		}
		
		// Distances are set only for events with positive coordinates, so any event with zero or
		// negative latitude or longitude keeps its previous distance. mEventList is never null here.
		if( session.getCurrentLocation() != null){

			LatLng currentLocation = session.getCurrentLocation();

			for (Entity event : mEventList) {

				if( event != null &&  event.getLat() > 0 && event.getLng() > 0){	
					double distance = Utility.distFrom(currentLocation.latitude, currentLocation.longitude, event.getLat(), event.getLng());
					event.setDistance(distance);
				}
			}
		}
				
		mEventiListAdapter = new EventiListAdapter();
		mEventiListAdapter.setmLocalImageDir(Utility.getInternalImagesDirectory(getActivity()).getAbsolutePath());
		mEventiListAdapter.setmList(mEventList);	
		
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The empty view appears when the day has no events.
		mEventiListView.setAdapter(mEventiListAdapter);
		mEventiListView.setEmptyView(mEmptyListTextView);
		mEventiListView.setOnItemClickListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mEventiListCallbacks = (EventiListCallbacks) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException("Activity must implement EventiListCallbacks");
		}
	}
	
	private List<Entity> getEventiList(){

		return mDatabaseAccess.getEventsInDate(mDateToDisplay);
		
	}
	
	/**
	 * Returns the list loaded in onCreateView; it is only meaningful after that call.
	 */
	public List<Entity> getEventList(){

		System.out.println(mDateToDisplay + " - " + mEventList.size());
		
		return mEventList;
	}

	public Date getmDateToDisplay() {
		return mDateToDisplay;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){

		// No header is added to this list, so positions map directly onto the adapter's list.
		List<Entity> eventiList = mEventiListAdapter.getmList();
		mEventiListCallbacks.onItemClick(eventiList.get(position));
	}

	public interface EventiListCallbacks{

		public void onItemClick(Entity eventi);
	}
}
