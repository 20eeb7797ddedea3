/*
 * Binds a list of events to rows of a single layout, filling name, image, address, recommended
 * mark, distance, rating and event period for each entity. Row views are reused through a view
 * holder in the view tag, and images are fetched through Utility.loadImage with the directory set
 * by setmLocalImageDir. Hidden views here are set GONE, so rows collapse around them, and the
 * period shows alongside the address instead of replacing it.
 */
package it.jalrofen.roma.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.utility.Utility;

import java.util.Date;
import java.util.List;

public class EventiListAdapter extends BaseAdapter {

    private List<Entity> mList;
    private String mLocalImageDir;

    /**
     * Gives callers the list behind the rows, since getItem returns null.
     */
    public List<Entity> getmList() {
        return mList;
    }

    public void setmList(List<Entity> list) {
        this.mList = list;
    }

    public void setmLocalImageDir(String mLocalImageDir) {
        this.mLocalImageDir = mLocalImageDir;
    }

    @Override
    public int getCount() {

        // No null check: setmList must run before the adapter is bound.
        return mList.size();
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
        // Inflation and child lookups happen only for new rows; recycled rows reuse the holder
        // from their tag.
        if (convertView == null) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            view = layoutInflater.inflate(R.layout.item_eventi_list, null, false);

            viewHolderItem = new ViewHolderItem();
            viewHolderItem.image = (ImageView) view.findViewById(R.id.item_eventi_image);
            viewHolderItem.name = (TextView) view.findViewById(R.id.item_eventi_name);
            viewHolderItem.recommendedImage = (TextView) view.findViewById(R.id.item_eventi_list_recommendedImage);
            viewHolderItem.distance = (TextView) view.findViewById(R.id.item_eventi_list_distance);
            viewHolderItem.ratingBar = (RatingBar) view.findViewById(R.id.item_eventi_list_ratingbar);
            viewHolderItem.address = (TextView) view.findViewById(R.id.item_eventi_list_address);
            viewHolderItem.periodo = (TextView) view.findViewById(R.id.item_eventi_list_periodo);
            viewHolderItem.verticalLine = view.findViewById(R.id.item_entitylist_line);

            view.setTag(viewHolderItem);

        } else {

            view = convertView;
            viewHolderItem = (ViewHolderItem)view.getTag();

        }

        // Final copies captured by the image callback.
        final ViewHolderItem item = viewHolderItem;

        final Entity entity = mList.get(position);
        if (entity != null) {

            viewHolderItem.name.setText(entity.getNome());

            // Reset to CENTER on each bind because a recycled row may still be in CENTER_CROP from
            // an earlier successful load.
            viewHolderItem.image.setScaleType(ImageView.ScaleType.CENTER);
            if (entity.getImageUrl() != null && !entity.getImageUrl().equals("")) {

                // On success the callback switches the image to CENTER_CROP and marks the entity
                // as having a photo; on failure it marks it as having none.
                Utility.loadImage(  entity.getImageUrl(),
                                    mLocalImageDir,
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

                viewHolderItem.image.setImageResource(R.drawable.gallery_placeholder);
            }

            // Address and city are joined by one space, so "A" and "B" give "A B".
            viewHolderItem.address.setText(entity.getIndirizzo() + " " + entity.getCitta());

            // A flag of 0 hides the recommended mark; any other value shows it.
            if(entity.getFlagConsigliato() == 0) {
                viewHolderItem.recommendedImage.setVisibility(View.GONE);
            } else {
                viewHolderItem.recommendedImage.setVisibility(View.VISIBLE);
            }

            // Distance shows only when both coordinates are positive and a distance is set other
            // than the Double.MAX_VALUE sentinel; unlike the entity list there is no upper limit.
            if (entity.getLat() > 0.0 && entity.getLng() > 0.0) {

                if (entity.getDistance() != null && entity.getDistance() != Double.MAX_VALUE) {

                    String s = String.format(view.getResources().getString(R.string.distanza), entity.getDistance());
                    viewHolderItem.distance.setText(s);
                    viewHolderItem.distance.setVisibility(View.VISIBLE);

                } else {

                    viewHolderItem.distance.setVisibility(View.GONE);
                }

            } else {

                viewHolderItem.distance.setVisibility(View.GONE);
            }

            // Only a positive star count shows the rating bar.
            if (entity.getStelle() > 0) {

                viewHolderItem.ratingBar.setRating(entity.getStelle());
                viewHolderItem.ratingBar.setVisibility(View.VISIBLE);

            } else {

                viewHolderItem.ratingBar.setVisibility(View.GONE);
            }

            Date eventoDal = entity.getEventoDal();
            Date eventoAl = entity.getEventoAl();
            // A null result from formatPeriod hides the period view.
            String periodo = Utility.formatPeriod(view.getContext(), eventoDal, eventoAl);

            if (periodo != null) {

                viewHolderItem.periodo.setVisibility(View.VISIBLE);
                viewHolderItem.periodo.setText(periodo);

            } else {

                viewHolderItem.periodo.setVisibility(View.GONE);
            }

            // The color bar is always hidden in this list.
            viewHolderItem.verticalLine.setVisibility(View.GONE);
        }

        return view;
    }

    static class ViewHolderItem {

        TextView name;
        ImageView image;
        TextView address;
        TextView distance;
        RatingBar ratingBar;
        TextView periodo;
        View verticalLine;
        TextView recommendedImage;

    }
}
