/*
 * Lists routes from the "percorsi" array of a result map given as fragment arguments, and forwards
 * a tapped route's id with the departure date to the host activity. onCreateView casts each array
 * entry to a map in mResultPercorsi. The adapter and the click listener both index that array by
 * list position, so a row and its tap always refer to the same route. Each row shows a line label
 * and a direction read through OrariActivity.Percorso accessors. The host must implement
 * RisultatiPercorsiCallback, which onAttach enforces.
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
import android.widget.ListView;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.OrariActivity;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;

import java.util.Calendar;
import java.util.HashMap;

public class RisultatiPercorsiFragment extends RoboActionBarFragment {

    private DatabaseAccess mDatabaseAccess;
    private RisultatiPercorsiCallback mRisultatiPercorsiCallback;

    private HashMap<String, Object> mResult;
    /**
     * Array order is row order: row n reads mResultPercorsi[n] for display and for its tap.
     */
    private HashMap<String, Object>[] mResultPercorsi;

    private ListView mElencoPercorsi;
    private ElencoPercorsiAdapter mElencoPercorsiAdapter;

    private Calendar mDataPartenza;

    /**
     * The result map and date are kept in the argument Bundle, so they survive the system
     * recreating the fragment.
     */
    public static RisultatiPercorsiFragment newInstance(HashMap result, Calendar dataPartenza) {

        RisultatiPercorsiFragment risultatiPercorsiFragment = new RisultatiPercorsiFragment();

        Bundle args = new Bundle();
        args.putSerializable("result", result);
        args.putSerializable("dataPartenza", dataPartenza);
        risultatiPercorsiFragment.setArguments(args);

        return risultatiPercorsiFragment;

    }

    /**
     * Needed for framework re-creation. The data comes only from the arguments that newInstance
     * sets.
     */
    public RisultatiPercorsiFragment() {

    }

    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // A host that does not implement the callback fails at attach time with a message naming
        // the interface.
        try {

            mRisultatiPercorsiCallback = (RisultatiPercorsiCallback) activity;

        } catch (ClassCastException e) {

            throw new ClassCastException("Activity must implement RisultatiPercorsiCallback");

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_risultati_percorsi, container, false);
        mDatabaseAccess = DatabaseAccess.getInstance(this.getActivity());
        mResult = (HashMap<String, Object>) getArguments().getSerializable("result");
        mDataPartenza = (Calendar) getArguments().getSerializable("dataPartenza");

        // A missing key leaves percorsi null, and the next line throws. An empty array gives an
        // empty list.
        Object[] percorsi = (Object[])mResult.get("percorsi");

        mResultPercorsi = new HashMap[percorsi.length];

        for (int i = 0; i < percorsi.length; i++) {
            mResultPercorsi[i] = (HashMap<String, Object>) percorsi[i];
        }

        mElencoPercorsi = (ListView)rootView.findViewById(R.id.risultati_percorsi_lista);

        mElencoPercorsiAdapter = new ElencoPercorsiAdapter(getActivity(), R.layout.item_risultati_percorsi_lista);
        mElencoPercorsi.setAdapter(mElencoPercorsiAdapter);

        mElencoPercorsi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // The id is read at tap time from the same map the row was drawn from.
                String idPercorso = OrariActivity.Percorso.getIdPercorso(mResultPercorsi[position]);
                mRisultatiPercorsiCallback.onPercorsoSelected(idPercorso, mDataPartenza);
            }

        });

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

    }

    private class ElencoPercorsiAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        /**
         * The row layout resource comes from the constructor and is inflated for each row that has
         * no recycled view.
         */
        private int mItemLayout;
        /**
         * Scratch reference reassigned in each getView call. It carries nothing from one row to
         * the next.
         */
        private ViewHolder holder;

        public ElencoPercorsiAdapter(Context context, int idRowItem) {

            mContext = context;
            mItemLayout = idRowItem;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return mResultPercorsi.length;
        }

        @Override
        public HashMap getItem(int position) {
            return mResultPercorsi[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                convertView = mInflater.inflate(mItemLayout, null);

                holder = new ViewHolder();

                holder.mLinea = (TextView)convertView.findViewById(R.id.item_risultati_percorsi_lista_linea);
                holder.mDirezione = (TextView)convertView.findViewById(R.id.item_risultati_percorsi_lista_direzione);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            HashMap<String, Object> percorso = getItem(position);

            String descrizione = OrariActivity.Percorso.getCarteggioDec(percorso);

            if (descrizione == null || descrizione.equals("")) {
                descrizione = OrariActivity.Percorso.getDescrizione(percorso);
            }

            // A null or empty id skips the renaming below and is set as the row text unchanged.
            String idLinea = OrariActivity.Percorso.getIdLinea(percorso);

            if (idLinea != null && !idLinea.equals("")) {

                // Only exact matches are renamed: "MEA" becomes "Linea A", "MEB" becomes "Linea B"
                // and "MEB1" becomes "Linea B1". Any other id, such as "64", is shown as it is.
                if (idLinea.equals("MEA")) {
                    idLinea = "Linea A";
                } else if (idLinea.equals("MEB")) {
                    idLinea = "Linea B";
                } else if (idLinea.equals("MEB1")) {
                    idLinea = "Linea B1";
                }

            }

            holder.mLinea.setText(idLinea);
            // The direction is shown exactly as the accessor returns it.
            holder.mDirezione.setText(OrariActivity.Percorso.getDirezione(percorso));

            return convertView;

        }

        private class ViewHolder {

            TextView mLinea;
            TextView mDirezione;

        }

    }

    /**
     * The host activity implements this to open the chosen route for the given date.
     */
    public interface RisultatiPercorsiCallback {

        public void onPercorsoSelected(String idPercorso, Calendar dataPartenza);

    }

}
