/*
 * Shows a taxi booking for the user to confirm and sends it back to the host activity. The
 * departure, destination, pickup time, an opaque JSON string and an optional phone number come
 * from the arguments. onCreateView fills the text views and sends the page view to two tracking
 * utilities. The confirm button returns the values, with the JSON unchanged, through
 * ConfermaPrenotaTaxiCallback. The phone is set in onViewCreated, because it goes into an injected
 * view.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.utility.Utility;

import java.util.Calendar;

import roboguice.inject.InjectView;

public class ConfermaPrenotaTaxiFragment extends RoboActionBarFragment {
	@InjectView(R.id.prenota_taxi_conferma_telefono)
	private TextView mPhoneTextView;
	
	private String mPartenza;
	private String mDestinazione;
	private Calendar mCalendar;
	private ConfermaPrenotaTaxiCallback mConfermaPrenotaTaxiCallback;
	private String mJson;
	private String mPhone;

	/**
	 * Values are held in the arguments bundle, so a fragment recreated by the system has them too.
	 */
	public static ConfermaPrenotaTaxiFragment newInstance(String partenza,String destinazione,Calendar calendar,String telefono,String json) {
		ConfermaPrenotaTaxiFragment confermaPrenotaTaxiFragment = new ConfermaPrenotaTaxiFragment();
		Bundle args = new Bundle();
		args.putString("partenza", partenza);
		args.putString("destinazione", destinazione);
		// Calendar is Serializable, so the whole pickup instant, including its time zone, travels
		// in the bundle.
		args.putSerializable("calendar", calendar);
		args.putString("json", json);
		args.putString("telefono", telefono);
		confermaPrenotaTaxiFragment.setArguments(args);
		return confermaPrenotaTaxiFragment;
	}
	
	/**
	 * The host activity must implement ConfermaPrenotaTaxiCallback. If it does not, attaching
	 * fails with a ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			mConfermaPrenotaTaxiCallback = (ConfermaPrenotaTaxiCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ConfermaPrenotaTaxiCallback");
        }
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_conferma_prenota_taxi, container, false);
        mPartenza = getArguments().getString("partenza");
        mDestinazione = getArguments().getString("destinazione");
        mCalendar = (Calendar) getArguments().getSerializable("calendar");
        mJson = getArguments().getString("json");
        mPhone = getArguments().getString("telefono");
   
        // The pickup time is formatted twice, once as day/month/year and once as 24-hour
        // hours:minutes. The two strings are then joined with " - " in the date view.
        String giorno = Utility.formatHour(mCalendar.getTime(), "dd/MM/yyyy");
        String orario = Utility.formatHour(mCalendar.getTime(), "HH:mm");
        ((TextView)rootView.findViewById(R.id.prenota_taxi_conferma_partenza)).setText(getString(R.string.prenota_taxi_conferma_partenza) + mPartenza);
        ((TextView)rootView.findViewById(R.id.prenota_taxi_conferma_arrivo)).setText(getString(R.string.prenota_taxi_conferma_arrivo) + mDestinazione);
        ((TextView)rootView.findViewById(R.id.prenota_taxi_conferma_data)).setText(giorno + " - " + orario);
        
        rootView.findViewById(R.id.prenota_taxi_conferma_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mConfermaPrenotaTaxiCallback.onConfermaPrenotaClick(mPartenza, mDestinazione, mCalendar, mJson);
			}
		});

        // Tracking runs inside onCreateView, so every time the view is recreated it sends the page
        // view again. The same resource string is passed to every tracking argument.
        final String pageViewTaxiPrenotaConferma = getString(R.string.tracking_prenota_taxi_conferma);
        Utility.trackForGoogleAnalytics(getActivity(), pageViewTaxiPrenotaConferma);
        Utility.trackForShinyStat(getActivity(), pageViewTaxiPrenotaConferma, pageViewTaxiPrenotaConferma, pageViewTaxiPrenotaConferma);

        return rootView;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// With no phone number, the text view keeps whatever text the layout gives it.
		if(mPhone!=null) {
			mPhoneTextView.setText(mPhone);	
		}
	}
	
	public interface ConfermaPrenotaTaxiCallback {
		void onConfermaPrenotaClick(String partenza, String destinazione, Calendar calendar, String json);
	}
}
