/*
 * Provides a search screen where the user types a place in an autocomplete field, picks a
 * departure time and starts a route search. The hosting activity must implement OrariCallback,
 * which onAttach checks. Tapping the time chooser calls onScegliOrario, and the search button
 * passes the query and mCalendar to onCercaClick. The chosen time comes back through onTimeSet,
 * which updates mCalendar and the label, so it must arrive after onCreateView has created both.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.utility.Utility;
import it.jalrofen.roma.widget.GoogleAutoCompleteTextView;

import java.util.Calendar;

/**
 * Fragment di ricerca per luogo e orario
 */
public class OrariFragment extends RoboActionBarFragment implements DateTimePickerFragment.DateTimePickerCallback{
	
	/**
	 * Set in onAttach and used by both click listeners created in onCreateView.
	 */
	private OrariCallback mOrariCallback;
	
	private GoogleAutoCompleteTextView mRicera;
	
	private DatabaseAccess mDatabaseAccess;
	
	/**
	 * ritorna una nuova istanza di OrariFragment
	 * 
	 * @return un'istanza di OrariFragment
	 */
	public static OrariFragment newInstance() {
		OrariFragment orariFragment = new OrariFragment();

		return orariFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, with a message naming it,
			// instead of on the first click.
			mOrariCallback = (OrariCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement OrariCallback");
		}
	}
	
	private View mScegliOrario;
	
	private TextView mOrario;
	
	/**
	 * Departure time for the search; onCercaClick receives this same instance every time, not a
	 * copy.
	 */
	private Calendar mCalendar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_orari, container, false);

		mDatabaseAccess = DatabaseAccess.getInstance(getActivity());
		mRicera = (GoogleAutoCompleteTextView) rootView.findViewById(R.id.orari_ricerca);
		mScegliOrario = rootView.findViewById(R.id.orari_sceltaOra);
		mOrario = (TextView) rootView.findViewById(R.id.orari_orario);
		mRicera.init();
		
		mRicera.setOnTextViewClickListener(new GoogleAutoCompleteTextView.OnTextViewClickListener() {
			
			@Override
			public void onTextViewClickListener(String place) {
				// Choosing a suggestion writes its text into the field and closes the suggestion
				// list.
				mRicera.setText(place);
				mRicera.dismissDropDown();
			}
		});
		
		mScegliOrario.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOrariCallback.onScegliOrario();
			}
		});
		
		// Each new view starts from the current time with the "now" label, so a time chosen before
		// the view was recreated is lost.
		mCalendar = Calendar.getInstance();
		mOrario.setText(getString(R.string.trova_percorso_adesso));
		rootView.findViewById(R.id.orari_cerca).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the text before the first comma is sent as the query, so "Piazza Venezia,
				// Roma" searches for "Piazza Venezia"; text with no comma is sent whole, and an
				// empty field, or one of commas only, gives an empty string.
				String query = mRicera.getText().toString().split(",", -1)[0];
				mOrariCallback.onCercaClick(query, mCalendar);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Interfaccia per la comunicazione con l'activities
	 */
	public interface OrariCallback {
		void onScegliOrario();
		void onCercaClick(String query, Calendar calendar);
	}

	@Override
	public void onTimeSet(int year, int month, int day, int hour, int minute) {
		mCalendar.set(Calendar.YEAR, year);
		// Calendar.MONTH counts from 0, so month must be 0 for January and 11 for December.
		mCalendar.set(Calendar.MONTH, month);
		mCalendar.set(Calendar.DAY_OF_MONTH, day);
		mCalendar.set(Calendar.HOUR_OF_DAY, hour);
		mCalendar.set(Calendar.MINUTE, minute);
		
		// Replaces the "now" label with the departure prefix and the chosen time as day-month-year
		// plus 24-hour hours and minutes.
		mOrario.setText(getString(R.string.trova_percorso_partenza) + " " + Utility.formatHour(mCalendar.getTime(), "dd-MM-yyyy HH:mm"));
	}
}
