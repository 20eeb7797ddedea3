/*
 * Turns a day's departures, given as 24 per-hour maps, into one flat list of rows and shows it in
 * a list whose section headers stay pinned while scrolling. onCreateView reads the Bundle
 * arguments, builds mOrari with three header rows (earlier departures, the reference hour, later
 * hours) placed by hour, then sets the inner adapter. The adapter reads mOrari and mDataPartenza
 * from the enclosing fragment, picks each row's type from its hour and highlights the first
 * departure after the reference minute. Header rows are Orario entries with hour -10, -11 or -12
 * and null text.
 */
package it.jalrofen.roma.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.OrariActivity;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DettaglioOrariFragment extends RoboActionBarFragment
{
	/**
	 * One map per hour of the day; indexes 0 to 23 are read, so the array needs at least 24
	 * entries.
	 */
	private HashMap<String, Object>[] mOrariPartenza;
	/**
	 * Reference moment: its hour places the headers, and its hour and minute decide which row is
	 * highlighted.
	 */
	private Calendar mDataPartenza;
	private PinnedSectionListView mElencoOrari;
	private DettaglioOrariAdapter mDettaglioOrariAdapter;
	private DatabaseAccess mDatabaseAccess;
	/**
	 * Rows in display order, headers included; it is filled in onCreateView before the adapter is
	 * set, because the adapter reads it for count and items.
	 */
	private ArrayList<Orario> mOrari;

	/**
	 * Arguments are kept in a Bundle, so they are restored if the system recreates the fragment.
	 */
	public static DettaglioOrariFragment newInstance(final HashMap[] orariPartenza, final Calendar dataPartenza)
	{
		DettaglioOrariFragment f = new DettaglioOrariFragment();
		Bundle args = new Bundle();
		args.putSerializable("orariPartenza", orariPartenza);
		args.putSerializable("dataPartenza", dataPartenza);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_dettaglio_orari, container, false);
		mOrariPartenza = (HashMap<String, Object>[]) getArguments().getSerializable("orariPartenza");
		mDataPartenza = (Calendar) getArguments().getSerializable("dataPartenza");
		mDatabaseAccess = DatabaseAccess.getInstance(getActivity());
		// For ora = 8 the list becomes: earlier header, hours 0 to 7, current header, hour 8,
		// later header, hours 9 to 23. With ora = 23 no later header is added.
		int ora = mDataPartenza.get(Calendar.HOUR_OF_DAY);
		boolean nextIsPresent = false;
		// Creo lista orari
		mOrari = new ArrayList<Orario>(24 * 4);
		mOrari.add(new Orario(-10, 0, null));
		for (int i = 0; i < 24; i++)
		{
			if (i == ora)
			{
				mOrari.add(new Orario(-11, 0, null));
			}
			else if (!nextIsPresent && i > ora)
			{
				// The flag lets the later header go in only once, before hour ora + 1.
				nextIsPresent = true;
				mOrari.add(new Orario(-12, 0, null));
			}
			// Each minute string is parsed with Integer.parseInt, so a non-numeric one throws
			// NumberFormatException here.
			String[] minuti = OrariActivity.OrarioPartenza.getMinuti(mOrariPartenza[i]);
			for (int k = 0; k < minuti.length; k++)
			{
				// Hours below 10 get a leading zero: hour 7 with minute "05" gives "07:05"; the
				// minute string is used as given.
				if (i < 10)
					mOrari.add(new Orario(i, Integer.parseInt(minuti[k]), "0" + i + ":" + minuti[k]));
				else
					mOrari.add(new Orario(i, Integer.parseInt(minuti[k]), i + ":" + minuti[k]));
			}
		}
		// Recupero riferimenti widget
		mElencoOrari = (PinnedSectionListView) rootView.findViewById(R.id.dettaglio_orari_lista);
		mDettaglioOrariAdapter = new DettaglioOrariAdapter(getActivity());
		mElencoOrari.setAdapter(mDettaglioOrariAdapter);
		return rootView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * One list row: either a departure with hour, minute and display text, or a header marker
	 * whose hour is -10, -11 or -12.
	 */
	private class Orario
	{
		private int mOra;
		private int mMinuti;
		
		private String mOrario;

		private Orario(final int ora, final int minuti, final String orario)
		{
			mOra = ora;
			mMinuti = minuti;
			mOrario = orario;
		}

		public int getOra()
		{
			return mOra;
		}

		public int getMinuti()
		{
			return mMinuti;
		}

		public String getOrario()
		{
			return mOrario;
		}
	}

	/**
	 * Serves mOrari to the PinnedSectionListView; header types are reported as pinned so the
	 * library keeps the current section's header at the top.
	 */
	private class DettaglioOrariAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter
	{
		private static final int DEFAULT_VIEW = 0;
		private static final int HEADER_PREV_VIEW = 1;
		private static final int HEADER_NOW_VIEW = 2;
		private static final int HEADER_NEXT_VIEW = 3;

		private LayoutInflater mInflater;
		private Context mContext;
		/**
		 * Shared by getDefaultView and getHeaderView and reassigned on every call, so it only
		 * holds the holder of the row being bound.
		 */
		private ViewHolder viewHolder;

		public DettaglioOrariAdapter(Context context)
		{
			this.mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return mOrari.size();
		}

		@Override
		public Orario getItem(final int position)
		{
			return mOrari.get(position);
		}

		@Override
		public long getItemId(final int position)
		{
			return position;
		}

		@Override
		public boolean isItemViewTypePinned(final int type)
		{
			return type == HEADER_PREV_VIEW || type == HEADER_NOW_VIEW || type == HEADER_NEXT_VIEW;
		}

		@Override
		public int getItemViewType(final int position)
		{
			int type;
			int ora = getItem(position).getOra();
			// Sentinel hours map to header types; any real hour 0 to 23 is a departure row.
			if (ora == -10)
				type = HEADER_PREV_VIEW;
			else if (ora == -11)
				type = HEADER_NOW_VIEW;
			else if (ora == -12)
				type = HEADER_NEXT_VIEW;
			else
				type = DEFAULT_VIEW;
			return type;
		}

		@Override
		public int getViewTypeCount()
		{
			// Must equal the number of distinct types getItemViewType returns, so ListView only
			// recycles a view into a row of the same layout.
			return 4;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			View view;
			int type = getItemViewType(position);
			switch (type)
			{
				case HEADER_PREV_VIEW:
					view = getHeaderView(R.layout.item_dettaglio_orari_header_lista, getString(R.string.dettaglio_orari_precedenti), position, convertView, parent);
					break;
				case HEADER_NOW_VIEW:
					view = getHeaderView(R.layout.item_dettaglio_orari_header_lista, getString(R.string.dettaglio_orari_ora), position, convertView, parent);
					break;
				case HEADER_NEXT_VIEW:
					view = getHeaderView(R.layout.item_dettaglio_orari_header_lista, getString(R.string.dettaglio_orari_successivi), position, convertView, parent);
					break;
				case DEFAULT_VIEW:
					view = getDefaultView(R.layout.item_dettaglio_orari_lista, position, convertView, parent);
					break;
				default:
					throw new RuntimeException("DettaglioOrariAdapter error.");
			}
			return view;
		}
		
		public View getDefaultView(int idRowItem, int position, View convertView, ViewGroup parent)
		{
			// Creo una nuova view per l'item, solo se è "null".
			if (convertView == null)
			{
				// The holder is stored as the tag so a recycled view skips the findViewById
				// lookups.
				convertView = mInflater.inflate(idRowItem, null);
				// ViewHolder
				viewHolder = new ViewHolder();
				viewHolder.mImage = (ImageView) convertView.findViewById(R.id.item_dettaglio_orari_lista_arrow);
				viewHolder.mText = (TextView) convertView.findViewById(R.id.item_dettaglio_orari_lista_orario);
				convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder) convertView.getTag();
			// Recupero valore dell'elemento
			Orario orario = getItem(position);
			// -1 means no earlier departure in this hour; it stays -1 for an hour's first row,
			// whose predecessor is a header or another hour. With reference 8:00 and first row
			// 8:10, 10 > 0 and -1 <= 0, so 8:10 is highlighted.
			int prevMinuti = -1;
			if (position > 0)
			{
				Orario prevOrario = getItem(position - 1);
				if (prevOrario.getOra() == orario.getOra())
					prevMinuti = prevOrario.getMinuti();
			}
			// Imposto il testo
			viewHolder.mText.setText(orario.getOrario());
			// In base all'orario posso impostare freccia acceso/spento
			Calendar calendar = mDataPartenza;
			// Highlights only the first departure after the reference minute: at 8:20 with 8:15
			// and 8:25, only 8:25 is shown with the arrow, as it is with 8:20 and 8:25. A departure
			// exactly at the reference minute is never highlighted.
			if (orario.getOra() == calendar.get(Calendar.HOUR_OF_DAY))
			{
				// If every departure of the hour is at or before the reference minute, no row is
				// highlighted; rows in other hours never are.
				if (orario.getMinuti() > calendar.get(Calendar.MINUTE) && prevMinuti <= calendar.get(Calendar.MINUTE))
				{
					viewHolder.mImage.setVisibility(View.VISIBLE);
					viewHolder.mText.setTextColor(getResources().getColor(R.color.black));
				}
				else
				{
					// Both branches set visibility and color because a recycled view may still
					// show a previous row's highlight.
					viewHolder.mImage.setVisibility(View.GONE);
					viewHolder.mText.setTextColor(getResources().getColor(R.color.grey));
				}
			}
			else
			{
				viewHolder.mImage.setVisibility(View.GONE);
				viewHolder.mText.setTextColor(getResources().getColor(R.color.grey));
			}
			// Ritorno la view dell'item
			return convertView;
		}
		
		public View getHeaderView(int idRowItem, String header, int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = mInflater.inflate(idRowItem, null);
				
				viewHolder = new ViewHolder();
				// Header layouts have only the text, so mImage stays null in this holder;
				// view-type recycling keeps it away from departure rows.
				viewHolder.mText = (TextView) convertView.findViewById(R.id.item_dettaglio_orari_header_lista_header);
				
				convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder) convertView.getTag();

			viewHolder.mText.setText(header);
			
			return convertView;
		}
		
		private class ViewHolder
		{
			ImageView mImage;
			TextView mText;
		}
	}
}
