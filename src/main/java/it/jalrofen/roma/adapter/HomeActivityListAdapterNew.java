/*
 * Feeds a home-screen list with one row per Category and picks among three row layouts by category
 * id: ids -3, -4 and -5 give a transport row, -6 gives an event row, and every other id gives a
 * default row. Callers hand in the categories and a separate event list through setmList. getCount
 * follows the category list, and getView dispatches on getItemViewType to the matching builder.
 * Default and transport rows reuse recycled views through a ViewHolderItem kept as the view tag,
 * while the event row is inflated anew on every call and fills up to three slots from the event
 * list.
 */
package it.jalrofen.roma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HomeActivityListAdapterNew extends BaseAdapter {

    /**
     * View-type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount()
     * minus one, because the list widget keeps a separate recycle pool per type.
     */
    private final static int DEFAULT_ITEM = 0;
    private final static int EVENT_ITEM = 1;
    private final static int TRANSPORT_ITEM = 2;

    /**
     * Cached child views of a recycled row, stored in the row's tag so that findViewById runs only
     * at inflation. text2 and dummy are filled only for the transport layout and stay null in
     * default rows.
     */
    static class ViewHolderItem {
        LinearLayout container;
        TextView text;
        ImageView image;
        TextView text2;
        View dummy;
    }

    private Context mContext;
    private List<Category> mList;
    /**
     * Events for the event row; only the first three entries are ever read.
     */
    private List<Entity> mEventList;

    public HomeActivityListAdapterNew(Context context) {
        this.mContext = context;
    }

    /**
     * Replaces both lists together and keeps the references as given. Nothing here notifies the
     * list widget, so callers must trigger a refresh themselves after changing the data.
     */
    public void setmList(List<Category> categories, List<Entity> eventList) {
        this.mList = categories;
        this.mEventList = eventList;
    }

    /**
     * Stays zero until setmList supplies a non-null category list, so the list renders empty
     * before then.
     */
    public int getCount() {
        int count = 0;
        if (mList != null) {
            count = mList.size();
        }

        return count;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reads mList directly, so it is valid only for positions below getCount(). For example, a
     * category with id -6 yields EVENT_ITEM (1), and one with id 12 falls through to the default
     * and yields DEFAULT_ITEM (0).
     */
    public int getItemViewType(int position) {
        int viewType = DEFAULT_ITEM;
        int categoryId = mList.get(position).getId();

        switch (categoryId) {
            case -4:
                viewType = TRANSPORT_ITEM;
                break;
            case -5:
                viewType = TRANSPORT_ITEM;
                break;
            case -6:
                viewType = EVENT_ITEM;
                break;
            case -3:
                viewType = TRANSPORT_ITEM;
                break;
            default:
                break;
        }

        return viewType;
    }

    /**
     * Must match the three constants above; a smaller value would let a returned type id fall
     * outside the range the recycler accepts.
     */
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Dispatches on the same type that getItemViewType reports, so a recycled view passed in was
     * built by the same builder and its tag holds a holder filled for that layout. With the
     * current constants the default branch is not reached.
     */
    public View getView(int position, View view, ViewGroup parent) {
        View retval = null;
        switch (getItemViewType(position)) {
            case DEFAULT_ITEM:
                retval = getDefaultItemView(position, view, parent);
                break;
            case EVENT_ITEM:
                retval = getEventItemView(position, view, parent);
                break;
            case TRANSPORT_ITEM:
                retval = getTransportItemView(position, view, parent);
                break;

            default:
                throw new RuntimeException("MenuAdapter error.");
        }
        return retval;
    }

    public View getDefaultItemView(int position, View view, ViewGroup parent) {

        ViewHolderItem viewHolder = null;

        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_list, null, false);

            viewHolder = new ViewHolderItem();
            viewHolder.container = (LinearLayout) view.findViewById(R.id.item_home_list_container);
            viewHolder.text = (TextView) view.findViewById(R.id.item_home_list_text);
            viewHolder.image = (ImageView) view.findViewById(R.id.item_home_list_image);
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolderItem) view.getTag();
        }

        Category category = mList.get(position);
        // Both branches set the background, text color and padding, so a recycled row never keeps
        // the styling of the category it showed before. Positive ids get the normal selector,
        // black text and small padding; zero and negative ids get the inverse selector, white text
        // and medium padding.
        if (category.getId() > 0) {
            viewHolder.container.setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.ilmessaggero_list_selector_holo_light));
            viewHolder.text.setTextColor(parent.getResources().getColor(R.color.black));
            int padding = (int) parent.getResources().getDimension(R.dimen.layout_padding_small);
            viewHolder.image.setPadding(padding, padding, padding, padding);
        } else {
            viewHolder.container.setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.ilmessaggero_list_selector_holo_light_inverse));
            viewHolder.text.setTextColor(parent.getResources().getColor(R.color.white));
            int padding = (int) parent.getResources().getDimension(R.dimen.layout_padding_medium);
            viewHolder.image.setPadding(padding, padding, padding, padding);
        }

        viewHolder.text.setText(category.getNome());

        // A category without an icon clears the image a recycled row may still show.
        if (category.getMenu_icon() != null) {

            viewHolder.image.setImageBitmap(Utility.getBitmapFromBase64(category.getMenu_icon()));
        } else {
            viewHolder.image.setImageDrawable(null);
        }

        return view;
    }

    /**
     * Ignores the recycled view and inflates a fresh event layout each time, so no visibility or
     * text carries over between calls.
     */
    public View getEventItemView(int position, View view, ViewGroup parent) {

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_list_event, null, false);

        TextView data = (TextView) view.findViewById(R.id.item_home_list_event_data);

        TextView event1 = (TextView) view.findViewById(R.id.item_home_list_event_1);
        TextView event2 = (TextView) view.findViewById(R.id.item_home_list_event_2);
        TextView event3 = (TextView) view.findViewById(R.id.item_home_list_event_3);

        TextView event1date = (TextView) view.findViewById(R.id.item_home_list_event_1_date);
        TextView event2date = (TextView) view.findViewById(R.id.item_home_list_event_2_date);
        TextView event3date = (TextView) view.findViewById(R.id.item_home_list_event_3_date);

        // The header always carries the current device date, independent of the events' own dates.
        data.setText(Utility.formatDate(Calendar.getInstance().getTime(), "dd MMMM yyyy"));

        // When events exist, slots two and three receive null if the list is shorter, and
        // initEventInfo hides them. For example, two events fill slots one and two and hide both
        // views of slot three. With no events, slot one shows the no_eventi text and the other
        // five views are hidden.
        if (mEventList != null && mEventList.size() > 0) {
            initEventInfo(mEventList.get(0), event1, event1date);
            initEventInfo(mEventList.size() > 1 ? mEventList.get(1) : null, event2, event2date);
            initEventInfo(mEventList.size() > 2 ? mEventList.get(2) : null, event3, event3date);
        } else {
            event1.setText(mContext.getString(R.string.no_eventi));
            event2.setVisibility(View.GONE);
            event3.setVisibility(View.GONE);

            event1date.setVisibility(View.GONE);
            event2date.setVisibility(View.GONE);
            event3date.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Fills one event slot. A null entity hides both views; otherwise the period view is shown
     * only when Utility.formatPeriod returns non-null text for the start and end dates. The name
     * view is only ever hidden here and never shown again, which relies on getEventItemView
     * inflating a fresh layout on each call.
     */
    private void initEventInfo(Entity entity, TextView name, TextView periodo) {
        if (entity != null) {
            name.setText(entity.getNome());

            Date start = entity.getEventoDal();
            Date end = entity.getEventoAl();

            String dateString = Utility.formatPeriod(mContext, start, end);
            if (dateString != null) {
                periodo.setVisibility(View.VISIBLE);
                periodo.setText(dateString);
            } else {
                periodo.setVisibility(View.GONE);
            }
        } else {
            name.setVisibility(View.GONE);
            periodo.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a row for ids -3, -4 and -5, and each id gets its own fixed icon, background color
     * and subtitle string.
     */
    public View getTransportItemView(int position, View view, ViewGroup parent) {
        ViewHolderItem viewHolder = null;

        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_list_transport, null, false);

            viewHolder = new ViewHolderItem();
            viewHolder.container = (LinearLayout) view.findViewById(R.id.item_home_list_container);
            viewHolder.text = (TextView) view.findViewById(R.id.item_home_list_text);
            viewHolder.text2 = (TextView) view.findViewById(R.id.item_home_list_text_2);
            viewHolder.image = (ImageView) view.findViewById(R.id.item_home_list_image);
            viewHolder.dummy = view.findViewById(R.id.item_home_list_dummy);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) view.getTag();
        }

        Category category = mList.get(position);
        viewHolder.text.setText(category.getNome());

        int padding = (int) parent.getResources().getDimension(R.dimen.layout_padding_small);
        viewHolder.image.setPadding(padding, padding, padding, padding);

        // The dummy view is hidden first and shown again only for id -4, so a recycled row from
        // another transport category does not keep it visible.
        viewHolder.dummy.setVisibility(View.GONE);
        switch (category.getId()) {
            case -3:
                viewHolder.image.setImageResource(R.drawable.icon_percorso);
                viewHolder.container.setBackgroundColor(0xFF71A1F0);
                viewHolder.text2.setText(R.string.sub_title_percorso);
                break;
            case -4:
                viewHolder.image.setImageResource(R.drawable.icon_bus);
                viewHolder.container.setBackgroundColor(0xFFEA6707);
                viewHolder.dummy.setVisibility(View.VISIBLE);
                viewHolder.text2.setText(R.string.sub_title_bus);
                break;
            case -5:
                viewHolder.image.setImageResource(R.drawable.icon_taxi);
                viewHolder.container.setBackgroundColor(0xFFDFC308);
                viewHolder.text2.setText(R.string.sub_title_taxi);
                break;
            // getItemViewType routes only -3, -4 and -5 here, so this branch is not taken.
            default:
                break;
        }

        return view;
    }
}
