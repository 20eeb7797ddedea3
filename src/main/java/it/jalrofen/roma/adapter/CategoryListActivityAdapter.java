/*
 * Binds a list of categories to rows showing each category's name and an icon decoded from Base64,
 * reusing row views through a view holder kept in the view tag.
 */
package it.jalrofen.roma.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.utility.Utility;

import java.util.List;

public class CategoryListActivityAdapter extends BaseAdapter {

    private List<Category> mList;

    /**
     * Must be called before the list is displayed, since getCount reads the list without a null
     * check; the given list reference is kept rather than copied.
     */
    public void setmList(List<Category> list) {
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null, so callers map positions to categories through their own reference to the
        // list.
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
        // Only a fresh row is inflated and has its child views looked up; recycled rows get them
        // back from the tag.
        if (convertView == null) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            view = layoutInflater.inflate(R.layout.item_categorylist, null, false);

            viewHolderItem = new ViewHolderItem();
            viewHolderItem.text = (TextView) view.findViewById(R.id.item_categorylist_text);
            viewHolderItem.image = (ImageView) view.findViewById(R.id.item_categorylist_image);

            view.setTag(viewHolderItem);

        } else {

            view = convertView;
            viewHolderItem = (ViewHolderItem) view.getTag();
        }

        Category category = mList.get(position);
        if (category != null) {
            viewHolderItem.text.setText(category.getNome());
            if (category.getMenu_icon() != null) {
                // The icon is decoded from Base64 again on every bind.
                viewHolderItem.image.setImageBitmap(Utility.getBitmapFromBase64(category.getMenu_icon()));
            } else {
                // Clearing the image keeps a recycled row from showing the icon of the category it
                // held before.
                viewHolderItem.image.setImageDrawable(null);
            }
        }


        return view;
    }

    static class ViewHolderItem {

        TextView text;
        ImageView image;

    }
}
