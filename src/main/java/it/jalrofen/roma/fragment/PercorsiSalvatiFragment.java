/*
 * Lists the favourite routes read from DatabaseAccess in a ListView, with a header, a result count
 * and an empty view holding an explore button. The hosting activity must implement
 * PercorsiSalvatiCallback. Tapping a row sends the route's start and destination positions to it,
 * the row's delete icon sends the route itself, and the explore button calls onEsplora.
 * onCreateView loads the data and builds the list and adapter, and onViewCreated fills the header
 * and count. onResume calls refreshList so the list and count match the database each time the
 * fragment comes back, and the activity can also call refreshList after changing the data.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.FavouriteRoute;
import it.jalrofen.roma.model.Position;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;

import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * Fragment con la lista dei percorsi salvati
 */
public class PercorsiSalvatiFragment extends RoboActionBarFragment {

	/**
	 * Filled by RoboGuice view injection; the code reads these views only from onViewCreated and
	 * refreshList.
	 */
	@InjectView(R.id.fragment_percorsi_salvati_header)
	private TextView mHeaderText;

	@InjectView(R.id.fragment_percorsi_salvati_risultati)
	private TextView mNumeroRisultati;
	
	@InjectView(R.id.fragment_percorsi_salvati_emptyview)
	private View mEmptyView;

	@InjectView(R.id.percorsi_salvati_empty_esplora)
	private Button mEsplora;

	private PercorsiSalvatiCallback mPercorsiSalvatiCallback;

	private DatabaseAccess mDatabaseAccess;

	private ListView mPercorsiSalvati;

	/**
	 * The adapter and the row click listener both read this field on each call, so assigning a new
	 * list here changes what they see without building a new adapter.
	 */
	private ArrayList<FavouriteRoute> mFavouriteRoutes;

	private PercorsiSalvatiAdapter mPercorsiSalvatiAdapter;

	/**
	 * ritorna una nuova istanza di PercorsiSalvatiFragment
	 * 
	 * @return un'istanza di PercorsiSalvatiFragment
	 */
	public static PercorsiSalvatiFragment newInstance() {
		PercorsiSalvatiFragment percorsiSalvatiFragment = new PercorsiSalvatiFragment();

		return percorsiSalvatiFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mPercorsiSalvatiCallback = (PercorsiSalvatiCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement PercorsiSalvatiCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_percorsi_salvati, container, false);

		mDatabaseAccess = DatabaseAccess.getInstance(getActivity());
		mPercorsiSalvati = (ListView) rootView.findViewById(R.id.percorsi_salvati_list);
		// The cast holds only if getFavouriteRouteList returns an ArrayList; any other List type
		// throws ClassCastException here.
		mFavouriteRoutes = (ArrayList<FavouriteRoute>) mDatabaseAccess.getFavouriteRouteList();

		mPercorsiSalvatiAdapter = new PercorsiSalvatiAdapter(getActivity(), R.layout.item_percorsi_salvati_lista);
		mPercorsiSalvati.setAdapter(mPercorsiSalvatiAdapter);
		mPercorsiSalvati.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No header views are added to the ListView, so the click position is the index
				// into the same list the adapter shows.
				FavouriteRoute percorso = mFavouriteRoutes.get(position);
				mPercorsiSalvatiCallback.onPercorsoSelezionato(percorso.getPartenzaPosition(), percorso.getDestinazionePosition());
			}
		});

		return rootView;
	}
	
	/**
	 * Ricarica dal database la lista dei percorsi salvati
	 */
	public void refreshList(){
		mFavouriteRoutes = (ArrayList<FavouriteRoute>) mDatabaseAccess.getFavouriteRouteList();
		// The list is replaced first and only then is the adapter notified, so the redraw reads
		// the new data.
		mPercorsiSalvatiAdapter.notifyDataSetChanged();
		mNumeroRisultati.setText("" + mFavouriteRoutes.size());		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mHeaderText.setText(getString(R.string.slide_menu_percorsi_salvati));
		// onCreateView runs before onViewCreated, so the list is already loaded when its size is
		// read here.
		mNumeroRisultati.setText("" + mFavouriteRoutes.size());

		mEsplora.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPercorsiSalvatiCallback.onEsplora();
			}
		});
		
		// When the adapter count is 0, the ListView hides itself and shows mEmptyView with the
		// explore button.
		mPercorsiSalvati.setEmptyView(mEmptyView);
	}

	/**
	 * Interfaccia per la comunicazione con l'activities
	 */
	public interface PercorsiSalvatiCallback {
		void onEsplora();

		void onPercorsoSelezionato(Position partenza, Position destinazione);
		
		void onEliminaPercorso(FavouriteRoute favouriteRoute);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume comes after onCreateView and onViewCreated, so the adapter and count view exist
		// when refreshList uses them.
		refreshList();
	}

	private class PercorsiSalvatiAdapter extends BaseAdapter {

		private Context mContext;

		private int mItemLayout;

		private LayoutInflater mInflater;

		/**
		 * Shared across calls; each getView assigns it before use, either to a new holder or to
		 * the one tagged on the recycled row.
		 */
		private ViewHolder holder;

		public PercorsiSalvatiAdapter(Context context, int mRowItemLayout) {
			mContext = context;
			mItemLayout = mRowItemLayout;

			mInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mFavouriteRoutes.size();
		}

		@Override
		public FavouriteRoute getItem(int position) {
			return mFavouriteRoutes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is just the position, so it changes when routes above it are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(mItemLayout, null);
				holder = new ViewHolder();

				holder.mPartenza = (TextView) convertView.findViewById(R.id.item_percorsi_salvati_partenza);
				holder.mDestinazione = (TextView) convertView.findViewById(R.id.item_percorsi_salvati_destinazione);
				holder.mElimina = (ImageView) convertView.findViewById(R.id.item_percorsi_salvati_elimina);

				convertView.setTag(holder);
			} else {
				// A recycled row reuses the child views cached in its tag, so findViewById runs
				// only when a row is first inflated.
				holder = (ViewHolder) convertView.getTag();
			}

			// Declared final so the delete listener captures this row's route. The listener is
			// replaced on every bind, so a recycled row never deletes the route it showed before.
			final FavouriteRoute favouriteRoute = getItem(position);

			holder.mPartenza.setText(favouriteRoute.getPartenza());
			holder.mDestinazione.setText(favouriteRoute.getDestinazione());
			holder.mElimina.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mPercorsiSalvatiCallback.onEliminaPercorso(favouriteRoute);
				}
			});

			return convertView;
		}

		private class ViewHolder {
			TextView mPartenza;
			TextView mDestinazione;
			ImageView mElimina;
		}
	}
}
