/*
 * Binds categories to home-screen rows showing the category name and a Base64-decoded icon,
 * styling each row by the sign of its category id. Row views are reused through a view holder kept
 * in the view tag.
 */
package it.jalrofen.roma.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.utility.Utility;

import java.util.List;

public class HomeActivityListAdapter extends BaseAdapter {

    private List<Category> mList;

    /**
     * Empty constructor; the list is supplied later with setmList.
     */
    public HomeActivityListAdapter() {
    }

    public void setmList(List<Category> list) {

        this.mList = list;
    }

    @Override
    public int getCount() {

        // Null-safe, so the adapter reports zero rows until setmList supplies a list.
        return (mList != null) ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        // Returns null; callers keep their own list to map positions to categories.
        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        ViewHolderItem viewHolderItem;
        // A new row is inflated only when there is no view to recycle.
        if (convertView == null) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            view = layoutInflater.inflate(R.layout.item_home_list, null, false);

            viewHolderItem = new ViewHolderItem();
            viewHolderItem.container = (LinearLayout) view.findViewById(R.id.item_home_list_container);
            viewHolderItem.text = (TextView) view.findViewById(R.id.item_home_list_text);
            viewHolderItem.image = (ImageView) view.findViewById(R.id.item_home_list_image);

            view.setTag(viewHolderItem);

        } else {

            view = convertView;
            viewHolderItem = (ViewHolderItem)view.getTag();

        }

        // Each branch below sets background, text color and image padding, so a recycled row never
        // keeps another category's style; e.g. id 5 takes the light selector and small padding, id
        // 0 or -1 the inverse selector and medium padding.
        Category category = mList.get(position);

        // positive ids use the light style, the others the inverse one
        if (category.getId() > 0) {

            viewHolderItem.container.setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.ilmessaggero_list_selector_holo_light));
            viewHolderItem.text.setTextColor(parent.getResources().getColor(R.color.black));
            // getDimension returns pixels as a float, truncated to int for setPadding.
            int padding = (int)parent.getResources().getDimension(R.dimen.layout_padding_small);
            viewHolderItem.image.setPadding(padding, padding, padding, padding);

        } else {

            viewHolderItem.container.setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.ilmessaggero_list_selector_holo_light_inverse));
            viewHolderItem.text.setTextColor(parent.getResources().getColor(R.color.white));
            int padding = (int)parent.getResources().getDimension(R.dimen.layout_padding_medium);
            viewHolderItem.image.setPadding(padding, padding, padding, padding);
        }

        viewHolderItem.text.setText(category.getNome());

        if (category.getMenu_icon() != null) {

            viewHolderItem.image.setImageBitmap(Utility.getBitmapFromBase64(category.getMenu_icon()));
        } else {
            // Clearing the image stops a recycled row from showing a previous icon when this
            // category has none.
            viewHolderItem.image.setImageDrawable(null);
        }

        return view;
    }

    static class ViewHolderItem {

        LinearLayout container;
        TextView text;
        ImageView image;
    }
}
