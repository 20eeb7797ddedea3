/*
 * Shows the directions for a planned route, built from the fragment arguments: a start and a
 * destination position, a map of route totals, and an array of maps holding node and segment
 * entries. onCreateView reads the arguments and fills the header with departure and arrival times,
 * total time, total distance and both addresses. It also sets the favourite icon from the
 * database, and a tap on that icon calls saveFavourite, which adds or removes the route and
 * confirms through a dialog. The inner adapter turns each node, segment and next node into one
 * list row.
 */
package it.jalrofen.roma.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.PianificaPercorsoActivity;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.FavouriteRoute;
import it.jalrofen.roma.model.Position;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.widget.CheckableImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * IndicazioniPercorsoFragment displays directions on how to get to your destination
 * 
 */
public class IndicazioniPercorsoFragment extends RoboActionBarFragment
{
	private DatabaseAccess mDatabaseAccess;
	private ImageView mPreferitoImageView;

	/**
	 * Mirrors whether this start and destination pair is stored as a favourite. It is read from
	 * the database in onCreateView and flipped by saveFavourite, which uses it to choose between
	 * adding and removing.
	 */
	private boolean mAddedToFav;

	private Position mPartenza;
	private Position mDestinazione;

	private HashMap<String, Object> mResultStat;
	/**
	 * The adapter expects node entries (key "nodo") at even indices and segment entries (key
	 * "tratto") at odd ones, starting and ending with a node. For example, a length of 5 holds
	 * node, segment, node, segment, node.
	 */
	private HashMap<String, Object>[] mResultIndicazioni;

	private ListView mIndicazioniPercorso;
	private IndicazioniPercorsoAdapter mIndicazioniPercorsoAdapter;

	/**
	 * The arguments are held in a Bundle, so they are restored if the fragment is recreated by the
	 * system.
	 */
	public static IndicazioniPercorsoFragment newInstance(final Position partenza, final Position destinazione,
			final HashMap resultStat, final HashMap[] resultIndicazioni)
	{
		final IndicazioniPercorsoFragment indicazioniPercorsoFragment = new IndicazioniPercorsoFragment();

		final Bundle args = new Bundle();
		args.putSerializable("partenza", partenza);
		args.putSerializable("destinazione", destinazione);

		// The raw HashMap and HashMap array are stored as Serializable and cast back to
		// HashMap<String, Object> in onCreateView. The keys used here must match the ones read
		// there.
		args.putSerializable("resultStat", resultStat);
		args.putSerializable("resultIndicazioni", resultIndicazioni);
		indicazioniPercorsoFragment.setArguments(args);

		return indicazioniPercorsoFragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.fragment_indicazioni_percorso, container, false);
		// The arguments are read on every view creation, so all of these fields are filled again
		// after the fragment is recreated.
		mPartenza = (Position) getArguments().getSerializable("partenza");
		mDestinazione = (Position) getArguments().getSerializable("destinazione");
		mResultStat = (HashMap<String, Object>) getArguments().getSerializable("resultStat");
		mResultIndicazioni = (HashMap<String, Object>[]) getArguments().getSerializable("resultIndicazioni");

		mDatabaseAccess = DatabaseAccess.getInstance(getActivity());

		String orarioPartenza = "";
		String orarioArrivo = "";
		// With a null or empty array, both times stay empty and the header shows just " - ".
		if (mResultIndicazioni != null && mResultIndicazioni.length != 0)
		{
			final HashMap nodoPartenza = (HashMap) mResultIndicazioni[0].get("nodo");
			// The arrival time comes from the last element's "nodo" entry, so the array must end
			// with a node.
			final HashMap nodoArrivo = (HashMap) mResultIndicazioni[mResultIndicazioni.length - 1].get("nodo");
			orarioPartenza = PianificaPercorsoActivity.Nodo.getOrario(nodoPartenza);
			orarioArrivo = PianificaPercorsoActivity.Nodo.getOrario(nodoArrivo);
		}
		((TextView) rootView.findViewById(R.id.indicazioni_percorso_orario)).setText(orarioPartenza + " - " + orarioArrivo);

		((TextView) rootView.findViewById(R.id.indicazioni_percorso_tempo_totale)).setText(PianificaPercorsoActivity.Stat.getTempoTotaleFormat(mResultStat));

		((TextView) rootView.findViewById(R.id.item_indicazioni_percorso_lista_distanza_totale)).setText(PianificaPercorsoActivity.Stat.getDistanzaTotaleFormat(mResultStat));

		((TextView) rootView.findViewById(R.id.indicazioni_percorso_partenza)).setText(mPartenza.getAddress());

		((TextView) rootView.findViewById(R.id.indicazioni_percorso_destinazione)).setText(mDestinazione.getAddress());

		// The layout view must be a CheckableImageView, because it is cast to that type here and
		// in saveFavourite.
		mPreferitoImageView = (ImageView) rootView.findViewById(R.id.indicazioni_percorso_preferito);
		mPreferitoImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				saveFavourite();
			}
		});
		// The lookup matches the route on both addresses. If nothing is found, mAddedToFav keeps
		// its default of false and the icon stays unchecked.
		if (mDatabaseAccess.isFavouriteRouteAdded(mPartenza.getAddress(), mDestinazione.getAddress()))
		{
			mAddedToFav = true;
			((CheckableImageView) mPreferitoImageView).setChecked(true);
		}

		mIndicazioniPercorso = (ListView) rootView.findViewById(R.id.indicazioni_percorso_lista);
		// The adapter reads mResultIndicazioni and the two positions directly from this fragment,
		// so it needs them loaded first, as done above.
		mIndicazioniPercorsoAdapter = new IndicazioniPercorsoAdapter(getActivity(), R.layout.item_indicazioni_percorso_lista);
		mIndicazioniPercorso.setAdapter(mIndicazioniPercorsoAdapter);
		return rootView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Add and remove from database favourite route
	 */
	private void saveFavourite()
	{
		if (!mAddedToFav) // If its not added yet
		{
			// The checked state is switched before the database write, so the icon changes at
			// once.
			mAddedToFav = true; // turn on checkbox and add to database
			((CheckableImageView) mPreferitoImageView).setChecked(mAddedToFav);

			final FavouriteRoute favouriteRoute = new FavouriteRoute();
			favouriteRoute.loadFromPosition(mPartenza, mDestinazione);

			mDatabaseAccess.saveFavouriteRoute(favouriteRoute);

			showDialog(getString(R.string.percorso_salvato), null);
		}
		else
		// if its already added
		{
			// Removal looks the route up again by both addresses and deletes only the first match.
			// If the result is null or empty, the state stays checked and no dialog is shown.
			final ArrayList<FavouriteRoute> favouriteRoutes = (ArrayList<FavouriteRoute>) mDatabaseAccess.getFavouriteRoute(mPartenza.getAddress(),
					mDestinazione.getAddress());
			if (favouriteRoutes != null && favouriteRoutes.size() != 0)
			{
				mAddedToFav = false; // turn off checkbox and remove from database
				((CheckableImageView) mPreferitoImageView).setChecked(mAddedToFav);
				mDatabaseAccess.deleteFavouriteRouteByFavRouteId(favouriteRoutes.get(0).getId());

				showDialog(getString(R.string.percorso_rimosso), null);
			}
		}
	}

	/**
	 * We show askingDialog and then after he confirms we exucte the runnable
	 * 
	 * @param msg
	 * @param runnable
	 */
	private void showDialog(final String msg, final Runnable runnable)
	{
		// A confirmation dialog with a single OK button. Both calls in this class pass a null
		// runnable, so OK only dismisses the dialog.
		final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null);
		dialog.setText(msg);
		dialog.setPositiveButton(getResources().getString(R.string.ok));
		dialog.setCallback(new YesNoDialogFragment.Callback()
		{
			@Override
			public void onPositiveButtonClick()
			{
				if (runnable != null) runnable.run();
				dialog.dismiss();
			}

			@Override
			public void onNegativeButtonClick()
			{}
		});
		dialog.show(getFragmentManager(), "dialog");
	}

	private class IndicazioniPercorsoAdapter extends BaseAdapter
	{
		/**
		 * Transport codes compared against the segment's mode. A code matching none of the five
		 * leaves the icon, line and text views untouched, and only minutes and distance are set.
		 */
		private static final String BUS = "B";
		private static final String TRENO = "T";
		private static final String METRO = "M";
		private static final String PIEDI = "P";
		private static final String PIEDI_NODO = "I";

		private Context mContext;
		private LayoutInflater mInflater;
		private int mItemLayout;
		/**
		 * Shared across getView calls and reassigned on each one, from either a fresh inflate or
		 * the recycled view's tag.
		 */
		private ViewHolder holder;

		public IndicazioniPercorsoAdapter(final Context context, final int idRowItem)
		{
			mContext = context;
			mItemLayout = idRowItem;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// Each row uses one node, one segment and the next node, so an array of length 5 gives
			// (5-1)/2 = 2 rows, and length 1 gives 0 rows.
			return (mResultIndicazioni.length - 1) / 2;
		}

		@Override
		public HashMap getItem(final int position)
		{
			// Returns the raw array entry, so getView passes array indices here, not row
			// positions.
			return mResultIndicazioni[position];
		}

		@Override
		public long getItemId(final int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			// If we are misisng a view we must create 1
			if (convertView == null)
			{
				convertView = mInflater.inflate(mItemLayout, null);
				holder = new ViewHolder();
				holder.mMezzoIcon = (ImageView) convertView.findViewById(R.id.item_indicazioni_percorso_lista_mezzo_icon);
				holder.mIdLinea = (TextView) convertView.findViewById(R.id.item_indicazioni_percorso_lista_idLinea);
				holder.mText1 = (TextView) convertView.findViewById(R.id.item_indicazioni_percorso_lista_text1);
				holder.mText2 = (TextView) convertView.findViewById(R.id.item_indicazioni_percorso_lista_text2);
				holder.mMinuti = (TextView) convertView.findViewById(R.id.item_indicazioni_percorso_lista_minuti);
				holder.mDistanza = (TextView) convertView.findViewById(R.id.item_indicazioni_percorso_lista_distanza);

				// The holder is kept as the view's tag so that a recycled row skips the
				// findViewById lookups.
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Row p reads the node at 2p, the segment at 2p+1 and the next node at 2p+2. For
			// example, row 1 reads indices 2, 3 and 4.
			final int pos_nodo = position * 2;
			final int pos_tratto = pos_nodo + 1;
			final HashMap nodo = (HashMap) getItem(pos_nodo).get("nodo");
			final HashMap tratto = (HashMap) getItem(pos_tratto).get("tratto");

			final String mezzo = PianificaPercorsoActivity.Tratto.getMezzo(tratto);
			final String idLinea = PianificaPercorsoActivity.Tratto.getIdLinea(tratto);

			String nodoAttuale = PianificaPercorsoActivity.Nodo.getNome(nodo);
			// A map-picked start, whose node name contains "Punto su mappa", is shown as the start
			// address, but only on the first row. The last row does the same for the destination
			// further down.
			if (position == 0 && nodoAttuale.contains("Punto su mappa")) nodoAttuale = mPartenza.getAddress();
			// Turns a standalone "MA" into "Metro A" and "MB2" into "Metro B2". The word
			// boundaries leave longer words such as "MAX" unchanged.
			nodoAttuale = nodoAttuale.replaceAll("\\bM(A|B|C)([0-9]?)\\b", "Metro $1$2");
			PianificaPercorsoActivity.Tratto.getLinea(tratto);

			final HashMap nodoSuccessivo = (HashMap) getItem(pos_nodo + 2).get("nodo");
			String nodoDestinazione = PianificaPercorsoActivity.Nodo.getNome(nodoSuccessivo);
			if (position == getCount() - 1 && nodoDestinazione.contains("Punto su mappa")) nodoDestinazione = mDestinazione.getAddress();
			nodoDestinazione = nodoDestinazione.replaceAll("\\bM(A|B|C)([0-9]?)\\b", "Metro $1$2");

			// Both walking codes produce the same row, and train rows reuse the bus icon.
			if (mezzo.equals(PIEDI))
			{
				holder.mMezzoIcon.setImageResource(R.drawable.icona_uomo_percorso);
				holder.mIdLinea.setText("");
				holder.mText1.setText(nodoAttuale);
				holder.mText2.setText(parent.getResources().getString(R.string.cammina_verso) + "\n" + nodoDestinazione);
			}
			else if (mezzo.equals(PIEDI_NODO))
			{
				holder.mMezzoIcon.setImageResource(R.drawable.icona_uomo_percorso);
				holder.mIdLinea.setText("");
				holder.mText1.setText(nodoAttuale);
				holder.mText2.setText(parent.getResources().getString(R.string.cammina_verso) + "\n" + nodoDestinazione);
			}
			else if (mezzo.equals(BUS))
			{
				holder.mMezzoIcon.setImageResource(R.drawable.icona_bus_percorso);
				holder.mIdLinea.setText(idLinea);
				holder.mText1.setText(nodoAttuale);
				holder.mText2.setText(parent.getResources().getString(R.string.prendi_autobus_atac_verso) + "\n" + nodoDestinazione);

			}
			else if (mezzo.equals(METRO))
			{
				holder.mMezzoIcon.setImageResource(R.drawable.icona_metro);
				holder.mIdLinea.setText(idLinea);
				holder.mText1.setText(nodoAttuale);
				holder.mText2.setText(parent.getResources().getString(R.string.prendi_metro_atac_verso) + "\n" + nodoDestinazione);
			}
			else if (mezzo.equals(TRENO))
			{
				holder.mMezzoIcon.setImageResource(R.drawable.icona_bus_percorso);
				holder.mIdLinea.setText(idLinea);
				holder.mText1.setText(nodoAttuale);
				holder.mText2.setText(parent.getResources().getString(R.string.prendi_treno_verso) + "\n" + nodoDestinazione);
			}

			// Minutes and distance come from the segment and are set on every row, whatever the
			// transport mode.
			holder.mMinuti.setText(PianificaPercorsoActivity.Tratto.getTempo(tratto));
			holder.mDistanza.setText(PianificaPercorsoActivity.Tratto.getDistanza(tratto));
			return convertView;
		}

		/**
		 * Caches the row's child views so they are looked up once per inflated view.
		 */
		private class ViewHolder
		{
			ImageView mMezzoIcon;

			TextView mIdLinea;

			TextView mText1;
			TextView mText2;

			TextView mMinuti;
			TextView mDistanza;
		}
	}

}
