/*
 * Shows one list that merges a user's rides and bookings, and passes user actions to the host
 * activity through ElencoViaggiCallback. refreshList copies the rides and bookings from
 * Taxi.ParametriViaggi into CorsaPrenotazione rows, then installs a new adapter that reads that
 * shared list. Tapping a row asks the host for its details. Tapping the row's cancel icon hands
 * the host a cancel request, built as JSON by genJson from stored preferences. The empty view's
 * button asks the host to explore. The host activity must implement the callback, and refreshList
 * needs the list view that onCreateView sets up.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.model.Taxi;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ElencoViaggiFragment extends RoboActionBarFragment {

	public static ElencoViaggiFragment newInstance() {

		ElencoViaggiFragment elencoViaggiFragment = new ElencoViaggiFragment();
		return elencoViaggiFragment;
	}

	/**
	 * Implemented by the host activity. onDettaglioOrdine receives a row's getA() value, and
	 * onAnnullaOrdine receives the string returned by genJson.
	 */
	public interface ElencoViaggiCallback {
		public void onEsplora();

		public void onDettaglioOrdine(String abs);

		public void onAnnullaOrdine(String json);
	}

	private Taxi.ParametriViaggi mParametriViaggi;
	private ElencoViaggiCallback mElencoViaggiCallback;

	private ListView mElencoViaggi;

	private ElencoViaggiAdapter mElencoViaggiAdapter;
	/**
	 * Rebuilt on each refreshList call and read directly by the adapter, with all rides placed
	 * before all bookings.
	 */
	private ArrayList<CorsaPrenotazione> mCorsePrenotazioni;

	@InjectView(R.id.elenco_viaggi_empty_esplora)
	private Button mEsplora;
	@InjectView(R.id.fragment_elenco_viaggi_emptyview)
	private View mEmptyView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time with a clearer message when the host does not implement the
		// callback, instead of failing later on the first click.
		try {
			mElencoViaggiCallback = (ElencoViaggiCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement ElencoViaggiCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_elenco_viaggi,
				container, false);

		mElencoViaggi = (ListView) rootView
				.findViewById(R.id.elenco_viaggi_lista);
		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mEsplora.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mElencoViaggiCallback.onEsplora();
			}
		});

		// ListView shows this view while its adapter is unset or has no rows, so the explore
		// button is visible before the first refreshList call.
		mElencoViaggi.setEmptyView(mEmptyView);

	}

	/**
	 * Builds the cancel request for one row. It combines the phone number and name stored in
	 * private preferences (empty when unset), the session language and the row's isPrenotazione
	 * and abs values.
	 */
	private String genJson(boolean isPrenotazione, String abs) {

		SharedPreferences mSharedPreferences = getActivity()
				.getSharedPreferences(
						"it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES",
						Context.MODE_PRIVATE);
		String telefono = mSharedPreferences.getString("NUM_TEL", "");
		String nome = mSharedPreferences.getString("NOME", "");
		String cognome = mSharedPreferences.getString("COGNOME", "");

		String lang = "it";
		String langApp = IlJalrofenSession.getInstance().getLanguage();

		// Maps "IT" to "it" and "EN" to "en". Any other value, and a null language, leave the
		// default "it".
		if (langApp != null) {
			if (langApp.equals("IT"))
				lang = "it";
			else if (langApp.equals("EN"))
				lang = "en";
			else
				lang = "it";
		}

		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("id", Utility.getId(getActivity()));
			json.put("ver", "1.0");
			json.put("lang", lang);
			json.put("mittente", telefono);
			json.put("username", nome + " " + cognome);
			json.put("oauth", "YOUR_OAUTH_KEY");
			json.put("tipo", "annullaOrdine");
			json.put("prenotazione", isPrenotazione);
			json.put("abs", abs);

		} catch (JSONException e) {
			e.printStackTrace();
			// On a JSON failure the callback receives an empty string, not a partial request.
			return "";
		}

		String jsonString = "";
		// Every space in the serialized JSON becomes %20, so a username like "A B" is sent as
		// "A%20B".
		if (json != null)
			jsonString = json.toString().replace(" ", "%20");

		return jsonString;

	}

	/**
	 * One list row, either a ride or a booking, holding its per-type sequence number and the
	 * source item's values.
	 */
	private class CorsaPrenotazione {

		private boolean mIsPrenotazione;
		private int mNumero;
		private String A;
		private String I;
		private String C;
		private String D;
		private String T;
		private String S;

		private CorsaPrenotazione(boolean isPrenotazione, int iNumero, String A,
				String I, String C, String D, String T, String S) {
			mIsPrenotazione = isPrenotazione;
			mNumero = iNumero;

			this.A = A;
			this.I = I;
			this.C = C;
			this.D = D;
			this.T = T;
			this.S = S;
		}

		public String getA() {
			return A;
		}

		public String getI() {
			return I;
		}

		public String getC() {
			return C;
		}

		public String getD() {
			return D;
		}

		public String getT() {
			return T;
		}

		public String getS() {
			return S;
		}

		public boolean isPrenotazione() {
			return mIsPrenotazione;
		}

		public int getNumero() {
			return mNumero;
		}

	}

	/**
	 * Replaces the stored parameters and rebuilds every row from scratch, so calling it again
	 * discards the previous rows rather than appending to them.
	 */
	public void refreshList(Taxi.ParametriViaggi aParametriViaggi) {

		mParametriViaggi = aParametriViaggi;

		ArrayList<Taxi.Corsa> corse = mParametriViaggi.getCorse();
		ArrayList<Taxi.Prenotazione> prenotazioni = mParametriViaggi
				.getPrenotazioni();

		// Sizes the list exactly, for example 2 rides and 3 bookings give 5 rows.
		int size = corse.size() + prenotazioni.size();
		mCorsePrenotazioni = new ArrayList<CorsaPrenotazione>(size);

		for (int i = 0; i < corse.size(); i++) {
			Taxi.Corsa aCorsa = corse.get(i);

			mCorsePrenotazioni.add(new CorsaPrenotazione(false, i + 1, aCorsa
					.getA(), aCorsa.getI(), aCorsa.getC(), aCorsa.getD(),
					aCorsa.getT(), aCorsa.getS()));

		}

		// Numbering starts again at 1 for bookings. With 2 rides and 3 bookings the labels run
		// ride 1, ride 2, booking 1, booking 2, booking 3.
		for (int i = 0; i < prenotazioni.size(); i++) {
			Taxi.Prenotazione aPrenotazione = prenotazioni.get(i);

			// Bookings have no T or S value. getView therefore always keeps their cancel icon
			// visible.
			mCorsePrenotazioni.add(new CorsaPrenotazione(true, i + 1,
					aPrenotazione.getA(), aPrenotazione.getI(), aPrenotazione
							.getC(), aPrenotazione.getD(), null, null));

		}
		// A fresh adapter is set each time, which makes the ListView re-read the rebuilt list.
		mElencoViaggiAdapter = new ElencoViaggiAdapter(getActivity(),
				R.layout.item_elenco_viaggi_lista);
		mElencoViaggi.setAdapter(mElencoViaggiAdapter);

	}

	private class ElencoViaggiAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;
		private ViewHolder holder;
		private int mItemLayout;

		public ElencoViaggiAdapter(Context context, int idRowItem) {
			mContext = context;
			mItemLayout = idRowItem;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Counts the fragment's current list. The adapter is only created after refreshList
			// has filled it.
			return mCorsePrenotazioni.size();
		}

		@Override
		public CorsaPrenotazione getItem(int position) {
			return mCorsePrenotazioni.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			TextView mNumOrdine;
			ImageView mAnnulaOrdine;
			TextView mIndirizzo;
			TextView mComune;
			TextView mData;
		}

		@Override
		public View getView(int position, View ConvertView, ViewGroup parent) {

			// Recycled rows keep their ViewHolder in the view tag, so the findViewById lookups run
			// only when a row is first inflated.
			if (ConvertView == null) {
				ConvertView = mInflater.inflate(mItemLayout, null);

				holder = new ViewHolder();
				holder.mNumOrdine = (TextView) ConvertView
						.findViewById(R.id.item_elenco_viaggi_lista_num_prenotazione);
				holder.mAnnulaOrdine = (ImageView) ConvertView
						.findViewById(R.id.item_elenco_viaggi_lista_annula_ordine);

				holder.mIndirizzo = (TextView) ConvertView
						.findViewById(R.id.item_elenco_viaggi_lista_indirizzo);
				holder.mComune = (TextView) ConvertView
						.findViewById(R.id.item_elenco_viaggi_lista_comune);
				holder.mData = (TextView) ConvertView
						.findViewById(R.id.item_elenco_viaggi_lista_data);

				ConvertView.setTag(holder);
			} else {
				holder = (ViewHolder) ConvertView.getTag();
			}

			final CorsaPrenotazione corsaPrenotazione = getItem(position);

			final boolean isPrenotazione = corsaPrenotazione
					.isPrenotazione();

			// The label is a localized prefix followed by the per-type number, for example the
			// booking prefix plus 2.
			if (isPrenotazione)
				holder.mNumOrdine.setText(getString(R.string.elenco_viaggi_num_prenotazione)
						+ corsaPrenotazione.getNumero());
			else
				holder.mNumOrdine.setText(getString(R.string.elenco_viaggi_num_corsa)
						+ corsaPrenotazione.getNumero());

			// Listeners are set again on every bind because a recycled view would otherwise still
			// point to the row it showed before.
			holder.mAnnulaOrdine.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mElencoViaggiCallback.onAnnullaOrdine(genJson(
							isPrenotazione, corsaPrenotazione.getA()));
				}
			});

			holder.mIndirizzo.setText(corsaPrenotazione.getI());
			holder.mComune.setText(corsaPrenotazione.getC());
			holder.mData.setText(corsaPrenotazione.getD());

			String stato = corsaPrenotazione.getT();

			// a ride in state "S" can no longer be cancelled
			if (stato != null && corsaPrenotazione.getT().equals("S"))
				holder.mAnnulaOrdine.setVisibility(View.INVISIBLE);
			else
				holder.mAnnulaOrdine.setVisibility(View.VISIBLE);

			// The whole row opens the details for the same getA() value that the cancel request
			// sends.
			ConvertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mElencoViaggiCallback
							.onDettaglioOrdine(corsaPrenotazione.getA());

				}
			});

			return ConvertView;
		}

	}
}
