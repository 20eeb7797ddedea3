/*
 * Shows a fixed menu of five travel options, each an icon with a label, and reports the chosen
 * option's id to the host activity. onCreateView builds the option list in display order, then
 * attaches a click listener and an adapter that both read that same list. The listener sends the
 * id stored in the tapped option, not its position, so reordering the add calls changes the menu
 * order without changing what the host receives. The host must implement
 * OpzioneSelezionataCallback, which onAttach enforces.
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

public class SelezioneOpzioniViaggioFragment extends RoboActionBarFragment {

    /**
     * These are the only values onOpzioneSelezionata receives. They currently match each option's
     * list position, but the click handler sends the stored id, not the position.
     */
    public static final int PIANIFICA_PERCORSO = 0;
    public static final int ORARI_BUS = 1;
    public static final int TAXI = 2;
    public static final int PERCORSI_SALVATI = 3;
    public static final int NAVIGATORE = 4;

    private OpzioneSelezionataCallback mOpzioneSelezionataCallback;

    private ListView mOpzioniViaggioListView;
    private ArrayList<OpzioniViaggio> mOpzioniViaggio;

    /**
     * Needed for framework re-creation. No state is passed in, because the menu is built in
     * onCreateView.
     */
    public SelezioneOpzioniViaggioFragment() {

    }

    /**
     * Takes no arguments: everything the fragment shows is fixed in onCreateView.
     */
    public static SelezioneOpzioniViaggioFragment newInstance() {

        SelezioneOpzioniViaggioFragment selezioneOpzioniViaggioFragment = new SelezioneOpzioniViaggioFragment();

        return selezioneOpzioniViaggioFragment;

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // A host that does not implement the callback fails at attach time rather than at the
        // first tap.
        try {

            mOpzioneSelezionataCallback = (OpzioneSelezionataCallback) activity;

        } catch(ClassCastException e) {

            throw new ClassCastException("Activity must implement OpzioneSelezionataCallback");

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_selezione_opzione_viaggio, container, false);

        // The capacity of 3 is only a sizing hint. The list grows to hold all five options.
        mOpzioniViaggio = new ArrayList<>(3);

        // The order of these add calls is the order of the rows. Labels are resolved now, so each
        // option stores plain text.
        mOpzioniViaggio.add(new OpzioniViaggio(PIANIFICA_PERCORSO, R.drawable.pianifica_percorso, getString(R.string.slide_menu_pianifica_percorso)));
        mOpzioniViaggio.add(new OpzioniViaggio(ORARI_BUS, R.drawable.orari_bus, getString(R.string.slide_menu_orari)));
        mOpzioniViaggio.add(new OpzioniViaggio(TAXI, R.drawable.taxi, getString(R.string.slide_menu_prenota_taxi)));
        mOpzioniViaggio.add(new OpzioniViaggio(PERCORSI_SALVATI, R.drawable.percorsi_salvati, getString(R.string.slide_menu_percorsi_salvati)));
        mOpzioniViaggio.add(new OpzioniViaggio(NAVIGATORE, R.drawable.navigare, getString(R.string.selezione_opzioni_viaggio_navigatore)));

        mOpzioniViaggioListView = (ListView)rootView.findViewById(R.id.selezione_opzione_viaggio_list);
        mOpzioniViaggioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Position indexes the same list the adapter draws, so the tapped row and the
                // option always match.
                OpzioniViaggio opzioneSelezionata = mOpzioniViaggio.get(position);

                mOpzioneSelezionataCallback.onOpzioneSelezionata(opzioneSelezionata.getmId());

            }

        });

        OpzioniViaggioAdapter opzioniViaggioAdapter = new OpzioniViaggioAdapter(getActivity());

        mOpzioniViaggioListView.setAdapter(opzioniViaggioAdapter);

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

    }

    private class OpzioniViaggioAdapter extends BaseAdapter {

        /**
         * Scratch reference reassigned in every getView call before it is used.
         */
        private ViewHolder holder;

        private Context mContext;
        private LayoutInflater mInflater;

        private OpzioniViaggioAdapter(Context context) {

            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            View view;

            if (convertView == null) {

                // Every row uses this one layout, so any recycled view carries a ViewHolder tag
                // that can be cast back.
                view = mInflater.inflate(R.layout.item_categorylist, null);

                holder = new ViewHolder();
                holder.text = (TextView)view.findViewById(R.id.item_categorylist_text);
                holder.image = (ImageView)view.findViewById(R.id.item_categorylist_image);

                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }

            OpzioniViaggio opzioniViaggio = mOpzioniViaggio.get(i);

            if (opzioniViaggio != null) {

                holder.text.setText(opzioniViaggio.getmName());
                holder.image.setImageResource(opzioniViaggio.getmDrawableId());

            }

            return view;

        }

        private class ViewHolder {

            TextView text;
            ImageView image;

        }

    }

    /**
     * Value for one menu row: the id constant sent to the host, a drawable resource for the icon,
     * and the label text.
     */
    private class OpzioniViaggio {

        private int mId;
        private int mDrawableId;
        private String mName;

        private OpzioniViaggio(int id, int drawableId, String name) {

            mId = id;
            mDrawableId = drawableId;
            mName = name;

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
     * The host activity implements this. idOpzione is one of the constants declared at the top of
     * the fragment.
     */
    public interface OpzioneSelezionataCallback {

        public void onOpzioneSelezionata(int idOpzione);

    }

}
