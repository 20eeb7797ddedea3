/*
 * Shows one route: its line name, first and last stop, and a list of its stops built from a
 * serialized result map. onAttach binds the host activity as DettaglioPercorsoCallback;
 * onCreateView unpacks the arguments into stop and departure arrays, fills the headings, sets the
 * adapter and, in landscape, starts geocoding of the two end stops. The adapter's first row also
 * shows the reference hour's departures. Clicks on a stop or on those departures, and each geocode
 * result, go back to the activity through the callback, which is set in onAttach before any of
 * this runs.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.OrariActivity;
import it.jalrofen.roma.asynctask.GeocodeTask;
import it.jalrofen.roma.model.GeocodeDetail;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;

import java.util.Calendar;
import java.util.HashMap;

public class DettaglioPercorsoFragment extends RoboActionBarFragment
{
	/**
	 * Route result; the stop and departure arrays below are copied out of it in onCreateView.
	 */
	private HashMap<String, Object> mResult;
	private HashMap<String, Object>[] mResultFermate;
	private HashMap<String, Object>[] mResultOrariPartenza;
	private Calendar mDataPartenza;
	private ListView mElencoPercorsi;
	private DettaglioPercorsoAdapter mDettaglioPercorsoAdapter;
	private String mIdLinea;
	private DettaglioPercorsoCallback mDettaglioPercorsoCallback;

	/**
	 * The result map must contain "fermate", "orari_partenza" and "percorso"; they are read in
	 * onCreateView. Map and date go in the arguments, so a recreated fragment has them too.
	 */
	public static DettaglioPercorsoFragment newInstance(final HashMap result, final Calendar dataPartenza)
	{
		DettaglioPercorsoFragment f = new DettaglioPercorsoFragment();
		Bundle args = new Bundle();
		args.putSerializable("result", result);
		args.putSerializable("dataPartenza", dataPartenza);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Fails at attach time with a clearer message when the host activity does not
			// implement the callback.
			mDettaglioPercorsoCallback = (DettaglioPercorsoCallback) activity;
		}
		catch (final ClassCastException e)
		{
			throw new ClassCastException("Activity must implement DettaglioPercorsoCallback");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_dettaglio_percorso, container, false);
		mResult = (HashMap<String, Object>) getArguments().getSerializable("result");
		mDataPartenza = (Calendar) getArguments().getSerializable("dataPartenza");
		// Recupero fermate
		Object[] fermate = (Object[]) mResult.get("fermate");
		// Elements are cast to HashMap one by one; an element of another type throws
		// ClassCastException here.
		mResultFermate = new HashMap[fermate.length];
		for (int i = 0; i < fermate.length; i++)
		{
			mResultFermate[i] = (HashMap) fermate[i];
		}
		// Recupero orari di partenza
		Object[] orariPartenza = (Object[]) mResult.get("orari_partenza");
		mResultOrariPartenza = new HashMap[orariPartenza.length];
		for (int i = 0; i < orariPartenza.length; i++)
		{
			mResultOrariPartenza[i] = (HashMap) orariPartenza[i];
		}
		// Recupero percorso
		HashMap percorso = (HashMap) mResult.get("percorso");
		// Titolo
		String idLinea = OrariActivity.Percorso.getIdLinea(percorso);
		// Metro codes become readable titles, e.g. "MEB1" gives "Linea B1"; any other id is shown
		// unchanged.
		if (idLinea != null && !idLinea.equals(""))
		{
			if (idLinea.equals("MEA"))
				idLinea = "Linea A";
			else if (idLinea.equals("MEB"))
				idLinea = "Linea B";
			else if (idLinea.equals("MEB1"))
				idLinea = "Linea B1";
		}
		((TextView) rootView.findViewById(R.id.dettaglio_percorso_linea)).setText(idLinea);
		// Read again because idLinea now holds the title; this pass keeps only the short code,
		// e.g. "MEA" gives "A".
		idLinea = OrariActivity.Percorso.getIdLinea(percorso);
		if (idLinea != null && !idLinea.equals(""))
		{
			if (idLinea.equals("MEA"))
				idLinea = "A";
			else if (idLinea.equals("MEB"))
				idLinea = "B";
			else if (idLinea.equals("MEB1"))
				idLinea = "B1";
		}
		// Short code sent with every stop click; the headings below read index 0 and length - 1,
		// so the route needs at least one stop, and with one stop start and direction show the
		// same name.
		mIdLinea = idLinea;
		((TextView) rootView.findViewById(R.id.dettaglio_percorso_linea_dec)).setText(getString(R.string.dettaglio_percorso_linea) + idLinea + getString(R.string.dettaglio_percorso_atac));
		// Sottotitolo
		((TextView) rootView.findViewById(R.id.dettaglio_percorso_capolinea_partenza)).setText(getString(R.string.dettaglio_percorso_da) + OrariActivity.Fermata.getNomeRicapitalizzato(mResultFermate[0]));
		((TextView) rootView.findViewById(R.id.dettaglio_percorso_capolinea_arrivo)).setText(getString(R.string.dettaglio_percorso_direzione) + OrariActivity.Fermata.getNomeRicapitalizzato(mResultFermate[mResultFermate.length - 1]));
		// Recupero riferimenti widget
		mElencoPercorsi = (ListView) rootView.findViewById(R.id.dettaglio_percorso_lista);
		// The row layout id is passed in; the adapter inflates it for every new row.
		mDettaglioPercorsoAdapter = new DettaglioPercorsoAdapter(getActivity(), R.layout.item_dettaglio_percorso_lista);
		mElencoPercorsi.setAdapter(mDettaglioPercorsoAdapter);
		// Se sono in landscape, faccio le query al geocoder per mettere i capolinea sulla mappa
		if (getResources().getBoolean(R.bool.landscape))
		{
			// Runs only when the boolean resource R.bool.landscape is true for the current
			// configuration.
			drawCapolineaOnMap();
		}
		return rootView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
	
	private class DettaglioPercorsoAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private Context mContext;
		private int mItemLayout;
		/**
		 * Reassigned in each getView call to the holder of the row being bound.
		 */
		private ViewHolder holder;

		public DettaglioPercorsoAdapter(Context context, int idRowItem)
		{
			this.mContext = context;
			mItemLayout = idRowItem;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return mResultFermate.length;
		}

		@Override
		public HashMap getItem(final int position)
		{
			return mResultFermate[position];
		}

		@Override
		public long getItemId(final int position)
		{
			return position;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			// Creo una nuova view per l'item, solo se è "null".
			final HashMap fermata = getItem(position);
			if (convertView == null)
			{
				convertView = mInflater.inflate(mItemLayout, null);
				// ViewHolder
				holder = new ViewHolder();
				holder.mFermataWrapper = (ViewGroup) convertView.findViewById(R.id.item_dettaglio_percorso_lista_fermata_wrapper);
				holder.mFermata = (TextView) convertView.findViewById(R.id.item_dettaglio_percorso_lista_fermata);
				holder.mOrariWrapper = (ViewGroup) convertView.findViewById(R.id.item_dettaglio_percorso_lista_orari_wrapper);
				holder.mOrari = (TextView) convertView.findViewById(R.id.item_dettaglio_percorso_lista_orari);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// Linea su cui cliccare
			holder.mFermataWrapper.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The click listener is set on every getView call, so a recycled view opens
					// the stop it now shows; the Palina carries the stop id, its name and mIdLinea
					// to the activity with the reference date.
					RisultatiPalineFragment.Palina palina = new RisultatiPalineFragment.Palina(OrariActivity.Fermata.getIdPalina(fermata), OrariActivity.Fermata.getNomeRicapitalizzato(fermata), -1, mIdLinea, null);
					mDettaglioPercorsoCallback.onPrevisioniClick(palina, mDataPartenza);
				}
			});
			// Nome fermata
			String fermataText = OrariActivity.Fermata.getNomeRicapitalizzato(fermata).replaceAll("\\bM(A|B|C)([0-9]?)\\b", "Metro $1$2");
			// Standalone metro codes become words: "Termini MA MB" gives "Termini Metro A Metro B"
			// and "MB1" gives "Metro B1"; the word boundaries leave codes inside longer words
			// untouched.
			holder.mFermata.setText(fermataText);
			// Se sono alla prima riga, carico orari
			if (position == 0 && OrariActivity.OrarioPartenza.checkPartenze(mResultOrariPartenza))
			{
				// Metto il click sugli orari per vedere l'elenco
				holder.mOrariWrapper.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mDettaglioPercorsoCallback.onDettaglioOrari(mResultOrariPartenza, mDataPartenza);
					}
				});
				// Visible only for the first stop when checkPartenze accepts the array; other rows
				// take the GONE branch, which matters because a recycled first-row view still has
				// the block shown.
				holder.mOrariWrapper.setVisibility(View.VISIBLE);
				// Prendo gli orari dell'ora corrente
				int ora = mDataPartenza.get(Calendar.HOUR_OF_DAY);
				// The hour is printed without padding: hour 8 with minutes "05" and "35" builds
				// "8:05, 8:35, ".
				String[] minuti = OrariActivity.OrarioPartenza.getMinutiInThisHour(mResultOrariPartenza, ora);
				if (minuti.length > 0) // Se ci sono orari, carico orari
				{
					StringBuilder sb = new StringBuilder(minuti.length * 7);
					for (int i = 0; i < minuti.length; i++)
					{
						sb.append(ora).append(":").append(minuti[i]).append(", ");
					}
					// Deletes only the character at length - 2, the last comma, so "8:05, 8:35, "
					// becomes "8:05, 8:35 ".
					sb.delete(sb.length() - 2, sb.length() - 1);
					holder.mOrari.setText(sb.toString());
				}
				else // Senno mostro messaggio senza orari
				{
					ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.mOrari.getLayoutParams();
					// 14 dp is converted to pixels with the screen density; at density 2.0 this is
					// a 28 px left margin.
					final int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
					marginLayoutParams.setMargins(marginPx, 0, 0, 0);
					holder.mOrari.setText(getString(R.string.dettaglio_percorso_no_orari));
				}
			}
			else // Sono alle altre righe, nascondo orari
				holder.mOrariWrapper.setVisibility(View.GONE);
			// Ritorno la view dell'item
			return convertView;
		}

		// ViewHolder
		private class ViewHolder
		{
			ViewGroup mFermataWrapper;
			TextView mFermata;
			ViewGroup mOrariWrapper;
			TextView mOrari;
		}
	}

	/**
	 * Clears old markers first, then starts two independent geocode tasks; each adds its marker
	 * when it finishes, so the markers can arrive in either order.
	 */
	private void drawCapolineaOnMap()
	{
		// Cancello i marker nella mappa
		mDettaglioPercorsoCallback.clearMap();
		// Capolinea partenza
		getLatLng(mResultFermate[0], getString(R.string.dettaglio_percorso_capolinea_partenza));
		// Capolinea destinazione
		getLatLng(mResultFermate[mResultFermate.length - 1], getString(R.string.dettaglio_percorso_capolinea_destinazione));
	}

	private void getLatLng(HashMap fermata, final String title)
	{
		// The stop's display name is both the geocoding query and the marker snippet.
		final String nomeCapolinea = OrariActivity.Fermata.getNomeRicapitalizzato(fermata);
		getLatLng(nomeCapolinea, title);
	}
	
	private void getLatLng(final String address, final String title)
	{
		// Faccio partire l'AsyncTask
		new GeocodeTask().setCallback(new GeocodeTask.GeocodeDetailListener()
		{
			@Override
			public void onGeocodeDetailTaskCompleted(GeocodeDetail result)
			{
				LatLng latLng = null;
				// Any exception while reading the result, such as a null result or an empty
				// results list, is swallowed and leaves latLng null, so no marker is added.
				try
				{
					latLng = result.getResults().get(0).getGeometry().getLocation().getLatLng();
					String formattedAddress = result.getResults().get(0).getFormatted_address();
					// A match on the whole city means the stop name was not found as a place, so
					// no marker is placed for it.
					if (formattedAddress.equals("Roma, Italia") || formattedAddress.equals("Rome, Italy"))
						latLng = null;
				}
				catch (Exception ex) { }
				
				if (latLng != null)
					mDettaglioPercorsoCallback.addMarker(title, address, latLng);
			}

			// A failed request adds no marker and reports nothing.
			@Override
			public void onGeocodeDetailTaskError()
			{
			}
		}).execute(address);
	}

	// =============================================================================================
	// CALLBACK
	// =============================================================================================
	
	public interface DettaglioPercorsoCallback
	{
		/**
		 * Receives the stop name as snippet and the geocoded position.
		 */
		void addMarker(final String title, final String snippet, final LatLng latLng);
		void clearMap();
		/**
		 * Asks the activity to show the full timetable for the route's departures and the
		 * reference date.
		 */
		void onDettaglioOrari(final HashMap[] orariPartenza, final Calendar dataPartenza);
		void onPrevisioniClick(final RisultatiPalineFragment.Palina palina, final Calendar dataPartenza);
	}
}
