/*
 * Shows the arrival forecasts for one stop, using the arguments that newInstance stores.
 * onCreateView reads the "result" map, copies its "arrivi" array into mResultOrari, and fills the
 * stop header and the last-update date and time. ElencoOrariAdapter then builds one list row from
 * each array element. The refresh menu item passes the stop and the departure date to the host
 * activity through RisultatiOrariCallback. updateList takes a new result map, writes it back into
 * the arguments, rebuilds mResultOrari and tells the adapter to redraw. The host activity must
 * implement RisultatiOrariCallback.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.OrariActivity;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.utility.Utility;

import java.util.Calendar;
import java.util.HashMap;

public class RisultatiOrariFragment extends RoboActionBarFragment {

    /**
     * The map passed to newInstance or updateList. Its "arrivi" entry must hold an Object[] whose
     * elements are HashMaps.
     */
    private HashMap mResult;
    /**
     * Shared with the adapter, which reads its length and elements directly. Replacing this array
     * and then calling notifyDataSetChanged is what changes the rows.
     */
    private HashMap[] mResultOrari;
    private RisultatiPalineFragment.Palina mPalina;
    private Calendar mDataPartenza;

    private RisultatiOrariCallback mRisultatiOrariCallback;

    private TextView mLastUpdateDate;
    private TextView mLastUpdateHour;
    private ListView mElencoOrari;
    private ElencoOrariAdapter mElencoOrariAdapter;

    /**
     * Arguments are kept in a Bundle, so an instance the system recreates has them too.
     */
    public static RisultatiOrariFragment newInstance(HashMap result, RisultatiPalineFragment.Palina palina, Calendar dataPartenza) {
        // Every value put into the Bundle must be Serializable, since onCreateView reads them back
        // with getSerializable.
        RisultatiOrariFragment risultatiOrariFragment = new RisultatiOrariFragment();
        Bundle args = new Bundle();
        args.putSerializable("result", result);
        args.putSerializable("palina", palina);
        args.putSerializable("dataPartenza", dataPartenza);
        risultatiOrariFragment.setArguments(args);
        return risultatiOrariFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mRisultatiOrariCallback = (RisultatiOrariCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement RisultatiOrariCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_risultati_orari, container, false);
        // Reads from the arguments, not from fields, so a recreated fragment shows the data it
        // last held, including results stored by updateList.
        mResult = (HashMap) getArguments().getSerializable("result");
        mPalina = (RisultatiPalineFragment.Palina) getArguments().getSerializable("palina");
        mDataPartenza = (Calendar) getArguments().getSerializable("dataPartenza");

        // The cast fails if "arrivi" is missing or is not an Object[], and each element must be a
        // HashMap for the copy below.
        Object[] previsioni = (Object[]) mResult.get("arrivi");
        mResultOrari = new HashMap[previsioni.length];
        for(int i = 0; i < previsioni.length; i++){
            mResultOrari[i] = (HashMap)previsioni[i];
        }

        // Numero palina
        ((TextView)rootView.findViewById(R.id.risultati_orari_palina)).setText(
                getString(R.string.risultati_paline_fermata) + mPalina.getIdPalina());
        // Nome palina
        if(mPalina.getmName() != null){
            ((TextView)rootView.findViewById(R.id.risultati_orari_nome)).setText(mPalina.getmName());
        }else{
            ((TextView)rootView.findViewById(R.id.risultati_orari_nome)).setText((String)mResult.get("nome"));
        }
        // Distanza
        if(mPalina.getmDistanza() != -1){
            ((TextView)rootView.findViewById(R.id.risultati_orari_distanza)).setText(mPalina.getmDistanza() + "m");
        }else{
            // INVISIBLE rather than GONE keeps the empty slot in the layout when the stop has no
            // known distance (-1).
            rootView.findViewById(R.id.risultati_orari_distanza).setVisibility(View.INVISIBLE);
        }
        // Aggiornamento
        mLastUpdateDate = (TextView) rootView.findViewById(R.id.risultati_orari_aggiornamento);
        // The time stamp shows when this screen was built, not a time taken from the result map.
        mLastUpdateDate.setText(Utility.formatDate(Calendar.getInstance().getTime(), "dd-MM-yyyy"));
        mLastUpdateHour = (TextView) rootView.findViewById(R.id.risultati_orari_aggiornamento_ora);
        mLastUpdateHour.setText(Utility.formatDate(Calendar.getInstance().getTime(), "HH:mm"));

        // Elenco linee
        mElencoOrari = (ListView)rootView.findViewById(R.id.risultati_orari_lista);
        // The row layout id is kept by the adapter and inflated for every new row.
        mElencoOrariAdapter = new ElencoOrariAdapter(getActivity(), R.layout.item_risultati_orari_lista, mPalina.getmIdLinea());
        mElencoOrari.setAdapter(mElencoOrariAdapter);
        mElencoOrari.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });

        // Without this call onCreateOptionsMenu is never invoked, and the refresh item would not
        // appear.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.orari_live, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.orari_live_aggiorna:
                // The list is not reloaded here. It only changes when updateList is called with a
                // new map.
                mRisultatiOrariCallback.onPrevisioniClick(mPalina, mDataPartenza);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Expects the same "arrivi" layout as newInstance. It must run after onCreateView, since it
     * uses the time views and the adapter created there.
     */
    public void updateList(HashMap result){
        mResult = result;
        // Writing the new map into the arguments means a recreated fragment starts from the latest
        // results rather than the first ones.
        getArguments().putSerializable("result", result);

        Object[] previsioni = (Object[]) mResult.get("arrivi");
        mResultOrari = new HashMap[previsioni.length];
        for(int i = 0; i < previsioni.length; i++){
            mResultOrari[i] = (HashMap)previsioni[i];
        }

        // Aggiorna la data di aggiornamento
        mLastUpdateDate.setText(Utility.formatDate(Calendar.getInstance().getTime(), "dd-MM-yyyy"));
        mLastUpdateHour.setText(Utility.formatDate(Calendar.getInstance().getTime(), "HH:mm"));

        // The adapter reads mResultOrari directly, so this call is all it needs to rebuild its
        // rows from the new array.
        mElencoOrariAdapter.notifyDataSetChanged();
    }

    /**
     * Holds no rows of its own. getCount and getItem read the outer mResultOrari, so the list
     * always reflects the array the fragment holds right now.
     */
    private class ElencoOrariAdapter extends BaseAdapter {

        private Context mContext;
        private int mItemRowId;
        private LayoutInflater mInflater;
        private ViewHolder holder;
        private String mIdLinea;

        public ElencoOrariAdapter(Context context, int itemRowId, String idLinea) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemRowId = itemRowId;
            mIdLinea = idLinea;
        }

        @Override
        public int getCount() {
            return mResultOrari.length;
        }

        @Override
        public HashMap getItem(int position) {
            return mResultOrari[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Riutilizza la view
            if (convertView == null) {
                // Only inflates when there is no recycled row. The ViewHolder stored as the tag
                // saves the four findViewById lookups when a row is reused.
                convertView = mInflater.inflate(mItemRowId, parent, false);
                // Utilizza il viewholder per velocizzare il binding
                holder = new ViewHolder();
                holder.mLinea = (TextView) convertView.findViewById(R.id.item_risultati_orari_lista_linea);
                holder.mNumFermate = (TextView)convertView.findViewById(R.id.item_risultati_orari_lista_num_fermate);
                holder.mDirezione = (TextView)convertView.findViewById(R.id.item_risultati_orari_lista_direzione);
                holder.mMinuti = (TextView)convertView.findViewById(R.id.item_risultati_orari_lista_minuti);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap previsione = getItem(position);
            // Id o nome linea che riporta l'autobus
            holder.mLinea.setText(OrariActivity.Previsioni.getLinea(previsione));
            // Alternates the line badge background by row: row 0 gets light_grey, row 1 gets
            // grey5, row 2 gets light_grey again. The text is white in both cases.
            if(position%2 == 0){
                holder.mLinea.setTextColor(RisultatiOrariFragment.this.getResources().getColor(R.color.white));
                holder.mLinea.setBackgroundColor(RisultatiOrariFragment.this.getResources().getColor(R.color.light_grey));
            }else {
                holder.mLinea.setTextColor(RisultatiOrariFragment.this.getResources().getColor(R.color.white));
                holder.mLinea.setBackgroundColor(RisultatiOrariFragment.this.getResources().getColor(R.color.grey5));
            }

            // Numero di fermate dall' autobus
            String numFermate = OrariActivity.Previsioni.getDistanzaFermate(previsione);
            // Only the exact string "1" takes the singular suffix. For example, "1" gets
            // risultati_orari_fermata and "3" gets risultati_orari_fermate.
            if(numFermate.equals("1")){
                holder.mNumFermate.setText(numFermate + getString(R.string.risultati_orari_fermata));
            }else{
                holder.mNumFermate.setText(numFermate + getString(R.string.risultati_orari_fermate));
            }

            // Direzione della linea
            holder.mDirezione.setText(OrariActivity.Previsioni.getCapolinea(previsione));

            // Minuti di attesa
            if(OrariActivity.Previsioni.getTempoAttesa(previsione) != -1){
                // A wait time of -1 shows an empty text, so a row that has no forecast shows no
                // minutes.
                holder.mMinuti.setText(OrariActivity.Previsioni.getTempoAttesa(previsione) + " min");
            }else{
                holder.mMinuti.setText("");
            }

            return convertView;
        }

        /**
         * Caches one row's four views, set as the row's tag when the row is first inflated.
         */
        private class ViewHolder {
            TextView mLinea;
            TextView mNumFermate;
            TextView mDirezione;
            TextView mMinuti;
        }
    }

    /**
     * Lets the host activity act on this screen. onPrevisioniClick is called from the refresh menu
     * item with the stop and the departure date.
     */
    public interface RisultatiOrariCallback {
        public void onPrevisioniClick(RisultatiPalineFragment.Palina palina, Calendar dataPartenza);
        public void onLineaSelected(String idLinea, Calendar calendar);
    }

}
