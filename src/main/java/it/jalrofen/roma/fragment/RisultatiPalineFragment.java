/*
 * Shows a list of stops from a result map passed in the fragment's arguments, and reports a tapped
 * row back to the host activity. onCreateView reads the "paline_extra" array from that map, casts
 * each entry to a map, and builds one Palina per entry with id, name and distance, leaving line
 * and direction null. The adapter and the click listener share one test: a null line id means a
 * stop row, drawn as a pinned header and sent to onPrevisioniClick; otherwise it is a line row
 * sent to onLineaSelected. Every Palina built here has a null line id, so as the code stands each
 * row is a header and each tap goes to onPrevisioniClick. The host must implement
 * RisultatiPalineCallback, which onAttach enforces.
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

public class RisultatiPalineFragment extends RoboActionBarFragment {

    /**
     * Set in onAttach before any view exists, so the click listener can rely on it being non-null.
     */
    private RisultatiPalineCallback mRisultatiPalineCallback;

    private DatabaseAccess mDatabaseAccess;

    /**
     * mResult is the deserialized argument map. mResultPaline holds its "paline_extra" entries
     * cast to maps, in the same order.
     */
    private HashMap<String, Object> mResult;
    private HashMap<String, Object>[] mResultPaline;

    private PinnedSectionListView mElencoPaline;
    private ElencoPalineAdapter mElencoPalineAdapter;

    /**
     * Passed unchanged to whichever callback a tap triggers.
     */
    private Calendar mDataPartenza;
    /**
     * Rows shown by the adapter. Index n here is row n in the list view, and both the adapter and
     * the click listener depend on that.
     */
    private ArrayList<Palina> mPaline;

    /**
     * Keeps the result map and departure date in the argument Bundle, so they are restored if the
     * system recreates the fragment.
     */
    public static RisultatiPalineFragment newInstance(HashMap result, Calendar dataPartenza) {

        RisultatiPalineFragment risultatiPalineFragment = new RisultatiPalineFragment();

        Bundle args = new Bundle();
        args.putSerializable("result", result);
        args.putSerializable("dataPartenza", dataPartenza);
        risultatiPalineFragment.setArguments(args);

        return risultatiPalineFragment;

    }

    /**
     * The framework re-creates fragments through this empty constructor, so state must come from
     * the arguments that newInstance sets.
     */
    public RisultatiPalineFragment() {

    }

    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // A host that does not implement the callback fails here at attach time with a clear
        // message, instead of at the first tap.
        try {

            mRisultatiPalineCallback = (RisultatiPalineCallback) activity;

        } catch (ClassCastException e) {

            throw new ClassCastException("Activity must implement RisultatiPalineCallback");

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_risultati_paline, container, false);
        mDatabaseAccess = DatabaseAccess.getInstance(this.getActivity());
        // getArguments() is null if the fragment was not built through newInstance, and that case
        // throws a NullPointerException here.
        mResult = (HashMap<String, Object>) getArguments().getSerializable("result");
        mDataPartenza = (Calendar) getArguments().getSerializable("dataPartenza");

        // If the key is missing, paline is null and the next line throws. An empty array gives an
        // empty list.
        Object[] paline = (Object[])mResult.get("paline_extra");

        mResultPaline = new HashMap[paline.length];

        for (int i = 0; i < paline.length; i++) {
            mResultPaline[i] = (HashMap<String, Object>) paline[i];
        }

        mPaline = new ArrayList<>(mResultPaline.length * 2);

        for (int i = 0; i < mResultPaline.length; i++) {

            String idPalina = OrariActivity.PalinaExtra.getIdPalina(mResultPaline[i]);
            String nome = OrariActivity.PalinaExtra.getNome(mResultPaline[i]);
            // intValue truncates toward zero, so 123.9 becomes 123. A stored -1.0 becomes -1,
            // which the header row shows as no distance. A null Double would throw on unboxing.
            Double distanza = OrariActivity.PalinaExtra.getDistanza(mResultPaline[i]);

            // The null line id is what makes this entry a stop (header) row.
            mPaline.add(new Palina(idPalina, nome, distanza.intValue(), null, null));

        }

        mElencoPaline = (PinnedSectionListView)rootView.findViewById(R.id.risultati_paline_lista);
        mElencoPalineAdapter = new ElencoPalineAdapter(getActivity());
        mElencoPaline.setAdapter(mElencoPalineAdapter);

        mElencoPaline.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

                Palina palina = mPaline.get(position);
                String idLinea = palina.getmIdLinea();

                // Uses the same null test as getItemViewType, so a tap does what the row's look
                // suggests.
                if (idLinea != null) {
                    mRisultatiPalineCallback.onLineaSelected(idLinea, mDataPartenza);
                } else {
                    mRisultatiPalineCallback.onPrevisioniClick(mPaline.get(position), mDataPartenza);
                }

            }

        });

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Serializable so an instance can be put in a Bundle or Intent extra. A null mIdLinea marks a
     * stop row; otherwise the row stands for a line with its direction.
     */
    public static class Palina implements java.io.Serializable {

        private String mIdPalina;
        private String mName;
        /**
         * Whole metres, shown with an "m" suffix. The value -1 means no distance.
         */
        private int mDistanza;
        private String mIdLinea;
        private String mDirezione;

        public Palina(String idPalina, String name, int distanza, String idLinea, String direzione) {

            mIdPalina = idPalina;
            mName = name;
            mDistanza = distanza;
            mIdLinea = idLinea;
            mDirezione = direzione;

        }

        public String getIdPalina() {
            return mIdPalina;
        }

        public String getmName() {
            return mName;
        }

        public int getmDistanza() {
            return mDistanza;
        }

        public String getmIdLinea() {
            return mIdLinea;
        }

        public String getmDirezione() {
            return mDirezione;
        }

    }

    /**
     * Reads the fragment's mPaline directly rather than keeping its own copy.
     */
    private class ElencoPalineAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * ListView needs view types in the range 0 to getViewTypeCount()-1, and these two values
         * fill that range.
         */
        private static final int HEADER = 0;
        private static final int DEFAULT = 1;

        private Context mContext;
        private LayoutInflater mInflater;

        /**
         * Scratch reference shared by all getView calls. Each call reassigns it before use, so it
         * holds nothing between rows.
         */
        private ViewHolder holder;

        public ElencoPalineAdapter(Context context) {

            mContext = context;
            mInflater = (LayoutInflater)  mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return mPaline.size();
        }

        @Override
        public Palina getItem(int position) {
            return mPaline.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * PinnedSectionListView keeps a HEADER row stuck at the top while the rows after it scroll
         * under it.
         */
        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return (viewType == HEADER);
        }

        @Override
        public int getItemViewType(int position) {

            Palina palina = getItem(position);

            return (palina.getmIdLinea() == null) ? HEADER : DEFAULT;

        }

        @Override
        public int getViewTypeCount() {
            // Because there are two types, ListView only hands each getView a recycled view of the
            // matching layout. That is why the tag can be cast back to a holder filled for that
            // layout.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            switch (getItemViewType(position)) {

                case HEADER:
                    view = getHeaderView(R.layout.item_risultati_paline_lista_header, position, convertView, parent);
                    break;
                case DEFAULT:
                    view = getDefaultView(R.layout.item_risultati_paline_lista, position, convertView, parent);
                    break;
                default:
                    // Unreachable while getItemViewType returns only HEADER or DEFAULT.
                    throw new RuntimeException("ElencoPalineAdapter error.");

            }

            return view;

        }

        public View getHeaderView(int rowId, int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                convertView = mInflater.inflate(rowId, parent, false);

                holder = new ViewHolder();

                holder.mImage = (ImageView)convertView.findViewById(R.id.item_risultati_paline_image);
                holder.mPalina = (TextView)convertView.findViewById(R.id.item_risultati_paline_lista_palina);
                holder.mNome = (TextView)convertView.findViewById(R.id.item_risultati_paline_lista_nome);
                holder.mDistanza = (TextView)convertView.findViewById(R.id.item_risultati_paline_lista_distanza);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            Palina palina = getItem(position);

            // The label and the id are joined with nothing between them, so any space must be in
            // the string resource.
            holder.mPalina.setText(getString(R.string.risultati_paline_fermata) + palina.getIdPalina());

            // Rewrites a whole-word M followed by A, B or C and one optional digit, so "MB1"
            // becomes "Metro B1" and "MA" becomes "Metro A". "MAB" is left alone because of the
            // word boundaries. A null name throws.
            String nomePalina = palina.getmName().replaceAll("\\bM(A|B|C)([0-9]?)\\b", "Metro $1$2");

            holder.mNome.setText(nomePalina);

            // A distance of -1 means no distance, so the distance text is left empty in that case.
            if (palina.getmDistanza() != -1) {
                // For example, 250 is shown as "250m".
                holder.mDistanza.setText(palina.getmDistanza() + "m");
            } else {
                // A recycled row may still show the previous stop's distance, so the text must be
                // cleared here.
                holder.mDistanza.setText("");
            }

            return convertView;

        }

        public View getDefaultView(int rowId, int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                convertView = mInflater.inflate(rowId, parent, false);

                holder = new ViewHolder();

                holder.mLinea = (TextView)convertView.findViewById(R.id.item_risultati_paline_lista_linea);
                holder.mDirezione = (TextView)convertView.findViewById(R.id.item_risultati_paline_lista_direzione);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            Palina palina = getItem(position);

            holder.mLinea.setText(palina.getmIdLinea());

            String direzione = palina.getmDirezione();

            // An empty direction shows the not-available text. A null direction throws here.
            if (!direzione.equals("")) {

                direzione = direzione.replaceAll("\\bM(A|B|C)([0-9]?)\\b", "Metro $1$2");

                holder.mDirezione.setText(direzione);

            } else {
                holder.mDirezione.setText(getString(R.string.risultati_percorsi_dir_non_disponibile));
            }

            return convertView;

        }

        /**
         * One holder type serves both layouts: header rows fill the first four fields and line
         * rows fill only the last two.
         */
        private class ViewHolder {

            ImageView mImage;
            TextView mPalina;
            TextView mNome;
            TextView mDistanza;

            TextView mLinea;
            TextView mDirezione;

        }

    }

    /**
     * The host activity implements this to handle taps. Both methods also receive the departure
     * date.
     */
    public interface RisultatiPalineCallback {

        public void onLineaSelected(String idLinea, Calendar dataPartenza);
        public void onPrevisioniClick(Palina palinaSelezionata, Calendar dataPartenza);

    }

}
