/*
 * Shows a filterable list of entities, each row built from one of three layouts picked by the
 * entity's snippet value. Binding fills the name, either an event period or an address, an image
 * fetched through Utility.loadImage, a distance, a star rating, a category color bar and a
 * recommended mark. Two lists are kept: the full list from setmList and the filtered list that
 * getCount, getView and getItemViewType read; the Filter swaps the filtered list and notifies
 * observers. setmInternalImagesDir must be called before any row with an image URL is bound.
 */
package it.jalrofen.roma.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EntityListAdapter extends BaseAdapter implements Filterable {

    /**
     * Full, unfiltered source list; the filter always searches this one.
     */
    private List<Entity> mList;
    /**
     * Rows actually shown; it starts as the same list object as mList and is replaced by each
     * filter result.
     */
    private List<Entity> mFilteredList;
    private File mInternalImagesDir;

    public void setmList(List<Entity> list) {
        this.mList = list;
        // Setting a new list also drops any earlier filter result, so all entities show again.
        mFilteredList = list;
    }

    public void setmInternalImagesDir(File file) {
        this.mInternalImagesDir = file;
    }

    @Override
    public int getCount() {
        // Null-safe so the adapter can be attached before setmList is called, reporting zero rows.
        return (mFilteredList != null) ? mFilteredList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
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

        if (convertView == null) {

            // The layout is picked only when inflating; ListView hands back only convertViews of
            // the same view type, so a reused row already has the right layout.
            int item_type = getItemViewType(position);
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            switch (item_type) {

                case 0:

                    view = layoutInflater.inflate(R.layout.item_entitylist_base, null, false);
                    break;

                case 1:

                    view = layoutInflater.inflate(R.layout.item_entitylist_big, null, false);
                    break;

                case 2:

                    view = layoutInflater.inflate(R.layout.item_entitylist_plus, null, false);
                    break;

                default:

                    view = layoutInflater.inflate(R.layout.item_entitylist_base, null, false);
                    break;
            }

            viewHolderItem = new ViewHolderItem();
            viewHolderItem.data = (TextView) view.findViewById(R.id.item_entitylist_data);
            viewHolderItem.name = (TextView) view.findViewById(R.id.item_entitylist_name);
            viewHolderItem.image = (ImageView) view.findViewById(R.id.item_entitylist_image);
            viewHolderItem.address = (TextView) view.findViewById(R.id.item_entitylist_address);
            viewHolderItem.distance = (TextView) view.findViewById(R.id.item_entitylist_distance);
            viewHolderItem.ratingBar = (RatingBar) view.findViewById(R.id.item_entitylist_ratingbar);
            viewHolderItem.verticalLine = view.findViewById(R.id.item_entitylist_line);
            viewHolderItem.mRecommendedImage = (TextView) view.findViewById(R.id.item_entitylist_recommendedImage);

            view.setTag(viewHolderItem);

        } else {

            view = convertView;
            viewHolderItem = (ViewHolderItem)view.getTag();
        }

        // Final copies so the image callback below can reach the holder and the entity.
        final ViewHolderItem item = viewHolderItem;

        final Entity entity = mFilteredList.get(position);
        if (entity != null) {

            // Line breaks in names become spaces so the name reads as a single line.
            viewHolderItem.name.setText(entity.getNome().replace('\n',' '));

            Date eventoDal = entity.getEventoDal();
            Date eventoAl = entity.getEventoAl();
            String periodo = Utility.formatPeriod(view.getContext(), eventoDal, eventoAl);

            // When the entity has a period, the date takes the place of the address.
            if (periodo != null) {

                viewHolderItem.address.setVisibility(View.GONE);
                viewHolderItem.data.setVisibility(View.VISIBLE);
                viewHolderItem.data.setText(periodo);

            } else {

                viewHolderItem.data.setVisibility(View.GONE);

                // virgola records whether some text is already in format, so the separator goes
                // only between two parts: address "A" and city "B" give "A - B", a lone city gives
                // just "B", and when both are missing the address view is hidden.
                boolean virgola = false;
                String format = "";
                String indirizzo = entity.getIndirizzo();
                if (indirizzo != null && !indirizzo.equals("")) {

                    virgola = true;
                    format = format + indirizzo;
                }
                String citta = entity.getCitta();
                if (citta != null && !citta.equals("")) {

                    if (virgola) {

                        format = format + " - ";
                    }

                    virgola = true;
                    format = format + citta;
                }

                if (virgola) {

                    viewHolderItem.address.setVisibility(View.VISIBLE);
                    viewHolderItem.address.setText(format);

                } else {

                    viewHolderItem.address.setVisibility(View.GONE);
                }
            }

            // CENTER is reset on every bind because a recycled row may still carry CENTER_CROP
            // from an earlier loaded image.
            viewHolderItem.image.setScaleType(ImageView.ScaleType.CENTER);
            if (entity.getImageUrl() != null && !entity.getImageUrl().equals("")) {

                // On success the callback widens the image to CENTER_CROP and marks the entity as
                // having a photo; on failure it marks it as having none.
                Utility.loadImage(  entity.getImageUrl(),
                                    mInternalImagesDir.getAbsolutePath(),
                                    "http://www.cityguide.example/?sez=JSON&p=getFoto&image=",
                                    viewHolderItem.image,
                                    new Utility.LoadImageCallback() {
                                        @Override
                                        public void onLoadComplete(Bitmap bitmap) {
                                            item.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            entity.setFotoPresente(true);
                                        }

                                        @Override
                                        public void onLoadFailed() {
                                            entity.setFotoPresente(false);
                                        }
                                    }
                            );

            } else {

                // Rows without an image URL show the placeholder drawable.
                viewHolderItem.image.setImageResource(R.drawable.gallery_placeholder);
            }

            // Coordinates count as known only when both latitude and longitude are positive;
            // otherwise no distance is shown.
            if (entity.getLat() > 0.0 && entity.getLng() > 0.0) {

                Double distance = entity.getDistance();
                // Double.MAX_VALUE is treated as no distance, and values above 100 are hidden too:
                // 2.5 is formatted with R.string.distanza, while 150 leaves the view invisible.
                // INVISIBLE rather than GONE keeps the row layout from shifting.
                if (distance != null && distance != Double.MAX_VALUE && !(distance > 100)) {

                    String s = String.format(view.getResources().getString(R.string.distanza), distance);
                    viewHolderItem.distance.setText(s);

                    viewHolderItem.distance.setVisibility(View.VISIBLE);

                } else {

                    viewHolderItem.distance.setVisibility(View.INVISIBLE);
                }

            } else {

                viewHolderItem.distance.setVisibility(View.INVISIBLE);
            }

            // Zero or negative stars hide the rating bar.
            if (entity.getStelle() > 0) {

                viewHolderItem.ratingBar.setRating(entity.getStelle());
                viewHolderItem.ratingBar.setVisibility(View.VISIBLE);

            } else {

                viewHolderItem.ratingBar.setVisibility(View.INVISIBLE);
            }

            String categoryColor = entity.getCategoryColor();
            if (categoryColor != null && !categoryColor.equals("")) {

                // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
                // a malformed color fails the bind.
                viewHolderItem.verticalLine.setBackgroundColor(Color.parseColor(entity.getCategoryColor()));

            } else {

                viewHolderItem.verticalLine.setBackgroundColor(view.getResources().getColor(R.color.grey_actionbar));
            }

            // Any non-zero flag shows the recommended mark.
            if (entity.getFlagConsigliato() == 0) {

                viewHolderItem.mRecommendedImage.setVisibility(View.INVISIBLE);

            } else {

                viewHolderItem.mRecommendedImage.setVisibility(View.VISIBLE);
            }
        }


        return view;
    }

    @Override
    public int getViewTypeCount() {

        // Must match the number of distinct values getItemViewType returns: 0, 1 and 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {

        String snippet = mFilteredList.get(position).getSnippet();
        // "big" maps to 1 and "plus" to 2; null, "base" and any other value fall back to 0, the
        // base layout.
        return snippet == null ? 0 : (snippet.equals("base")) ? 0 : (snippet.equals("big")) ? 1 : (snippet.equals("plus")) ? 2 : 0;
    }

    static class ViewHolderItem {

        TextView name;
        ImageView image;
        TextView address;
        TextView distance;
        TextView data;
        RatingBar ratingBar;
        View verticalLine;
        TextView mRecommendedImage;
    }

    @Override
    public Filter getFilter() {

        // A new Filter object is created on each call.
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Runs on the UI thread with the result of performFiltering; replacing the
                // reference and notifying makes the ListView redraw from the new list.
                mFilteredList = (List<Entity>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                // An empty constraint returns the full list object itself, not a copy.
                if (constraint.length() == 0) {

                    results.count = mList.size();
                    results.values = mList;

                } else {

                    ArrayList<Entity> filteredArray = new ArrayList<Entity>();
                    // Matching is a case-insensitive substring test on the name, so "col" matches
                    // an entity named "Colosseo"; both sides are lowercased with the default
                    // locale.
                    String filterString = constraint.toString().toLowerCase();

                    for (Entity entity : mList) {

                        String name = entity.getNome().toLowerCase();
                        if (name.contains(filterString)) {

                            filteredArray.add(entity);
                        }
                    }

                    results.count = filteredArray.size();
                    results.values = filteredArray;
                }

                return results;
            }
        };

        return filter;
    }

    public List<Entity> getmFilteredList() {
        // Since getItem returns null, callers use this list to map a clicked position to its
        // entity.
        return mFilteredList;
    }
}
