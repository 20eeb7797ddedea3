/*
 * Lists the travel options in a ListView and reports the chosen option's id to the host activity
 * through OpzioneSelezionataCallback, which onAttach requires. onCreateView builds the five
 * OpzioniViaggio entries, each pairing an id constant with an icon and a label. It then attaches a
 * click listener and an OpzioniViaggioAdapter, and both read that same list. A row click maps its
 * position back to the entry and sends the entry's id, not the position, to the activity.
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
import android.widget.ListView;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;

import java.util.ArrayList;

public class TrasportiFragment extends RoboActionBarFragment {
    // Costanti per le opzioni da mostrare
    public static final int PIANIFICA_PERCORSO = 0;
    public static final int ORARI_BUS = 1;
    public static final int TAXI = 2;
    public static final int PERCORSI_SALVATI = 3;
    public static final int NAVIGATORE = 4;

    /**
     * Rebuilt in each onCreateView; the click listener and the adapter both read it directly, so
     * the row at position i on screen is always entry i here.
     */
    private ArrayList<OpzioniViaggio> mOpzioniViaggio;
    private ListView mOpzioniViaggioListView;
    private OpzioneSelezionataCallback mOpzioneSelezionataCallback;

    public static TrasportiFragment newInstance() {
        TrasportiFragment trasportiFragment = new TrasportiFragment();
        return trasportiFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the activity does not implement OpzioneSelezionataCallback; the
            // rethrow names the interface.
            mOpzioneSelezionataCallback = (OpzioneSelezionataCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement " +
                    "OpzioneSelezionataCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trasporti, container,
                false);

        // costruzione della lista di opzioni di viaggio
        mOpzioniViaggio = new ArrayList<>(5);
        // Entries are added in the order of their id constants, so position and id coincide (row 2
        // is TAXI, id 2). The listener still sends mId, so reordering these calls keeps the
        // reported ids correct.
        mOpzioniViaggio.add(new OpzioniViaggio(PIANIFICA_PERCORSO,
                R.drawable.pianifica_percorso,
                getString(R.string.slide_menu_pianifica_percorso)));
        mOpzioniViaggio.add(new OpzioniViaggio(ORARI_BUS, R.drawable
                .orari_bus,
                getString(R.string.slide_menu_orari)));
        mOpzioniViaggio.add(new OpzioniViaggio(TAXI, R.drawable
                .taxi,
                getString(R.string.slide_menu_prenota_taxi)));
        mOpzioniViaggio.add(new OpzioniViaggio(PERCORSI_SALVATI,
                R.drawable.percorsi_salvati,
                getString(R.string.slide_menu_percorsi_salvati)));
        mOpzioniViaggio.add(new OpzioniViaggio(NAVIGATORE,
                R.drawable.navigare,
                getString(R.string.selezione_opzioni_viaggio_navigatore)));

        // collegamento della listView con l'evento di selezione della
        // singola riga
        mOpzioniViaggioListView = (ListView) rootView.findViewById(R.id
                .trasporti_list);
        mOpzioniViaggioListView.setOnItemClickListener(new AdapterView
                .OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long l) {
                // Looks up the clicked row's entry by position and sends its id; for example, the
                // fourth row, at position 3, sends PERCORSI_SALVATI.
                mOpzioneSelezionataCallback.onOpzioneSelezionata(mOpzioniViaggio.get(position).getmId());
            }
        });

        // collegamento dell'adapter per la listView
        OpzioniViaggioAdapter opzioniViaggioAdapter = new
                OpzioniViaggioAdapter(getActivity());
        mOpzioniViaggioListView.setAdapter(opzioniViaggioAdapter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public interface OpzioneSelezionataCallback {
        // id rappresenta l'id dell'opzione cliccata
        void onOpzioneSelezionata(int id);
    }

    /**
     * One row's data: the id reported on click, the drawable shown as its icon, and the label text
     * already resolved from resources.
     */
    private class OpzioniViaggio {
        private int mId;
        private int mDrawableId;
        private String mName;

        private OpzioniViaggio(int id, int drawableId, String name) {
            this.mId = id;
            this.mDrawableId = drawableId;
            this.mName = name;
        }

        public int getmId() {
            return mId;
        }

        public void setmId(int mId) {
            this.mId = mId;
        }

        public int getmDrawableId() {
            return mDrawableId;
        }

        public void setmDrawableId(int mDrawableId) {
            this.mDrawableId = mDrawableId;
        }

        public String getmName() {
            return mName;
        }

        public void setmName(String mName) {
            this.mName = mName;
        }
    }

    /**
     * Serves rows from the enclosing fragment's mOpzioniViaggio rather than from a list of its
     * own.
     */
    private class OpzioniViaggioAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private ViewHolder holder;
        private OpzioniViaggioAdapter(Context context) {
            this.mContext=context;
            this.mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mOpzioniViaggio.size();
        }

        @Override
        public OpzioniViaggio getItem(int i) {
            return mOpzioniViaggio.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id; the option id is read from the entry by the
            // click listener instead.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolderItem;

            // A null convertView means no recycled row is available. A new row is inflated, its
            // child views are looked up once and kept in a ViewHolder tag, and recycled rows reuse
            // that tag without calling findViewById again.
            if(convertView==null){
                // Inflated without a parent, so the layout parameters on the XML root are not
                // applied against the ListView.
                convertView=mInflater.inflate(R.layout.item_categorylist,null);

                viewHolderItem=new ViewHolder();
                viewHolderItem.text=(TextView)convertView.findViewById(R.id.item_categorylist_text);
                viewHolderItem.image=(ImageView)convertView.findViewById(R.id.item_categorylist_image);

                convertView.setTag(viewHolderItem);
            }else{
                viewHolderItem=(ViewHolder)convertView.getTag();
            }

            OpzioniViaggio entity=mOpzioniViaggio.get(i);
            // A null entry leaves the row showing whatever it showed before it was recycled.
            if(entity!=null){
                viewHolderItem.text.setText(entity.getmName());
                viewHolderItem.image.setImageResource(entity.getmDrawableId());
            }

            return convertView;
        }

        private class ViewHolder{
            TextView text;
            ImageView image;
        }
    }
}
