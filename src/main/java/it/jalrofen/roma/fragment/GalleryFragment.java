/*
 * Shows the gallery images stored for one entity in a swipeable pager with a dot indicator and a
 * close button. The entity id comes from the arguments set by newInstance and, once the view
 * exists, selects the Gallery rows loaded through DatabaseAccess. Each page first loads its image
 * from a file in the app's private files directory and, if that fails, downloads it from a remote
 * URL; after either load the bitmap is written to that file so later views find it locally. The
 * host activity must implement GalleryCallbacks, which receives the close click.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import it.jalrofen.roma.R;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.Gallery;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class GalleryFragment extends RoboActionBarFragment implements View.OnClickListener {

    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    private static final String ENTITY_ID = "entityId";
    private static final String ENTITY_NAME = "entityName";

    @InjectView(R.id.fragment_gallery_viewpager)
    ViewPager mGalleryViewPager;

    @InjectView(R.id.fragment_gallery_close)
    private ImageView mCloseImageView;

    private PageIndicator mIndicator;

    /**
     * Key for the gallery query; 0 when the argument is missing.
     */
    private int mEntityId;
    private String mEntityName;

    private GalleryCallbacks mGalleryCallbacks;

    private List<Gallery> mGalleryList;
    /**
     * Shared library singleton used by every page.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    private DatabaseAccess databaseAccess = DatabaseAccess.getInstance(getActivity());

    public static GalleryFragment newInstance(String entityName, int entityId) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putInt(ENTITY_ID, entityId);
        args.putString(ENTITY_NAME, entityName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mGalleryCallbacks = (GalleryCallbacks) activity;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException("Activity must implement GalleryCallbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);

        Bundle args = getArguments();
        if (args != null)
        {
            if (args.containsKey(ENTITY_NAME)) {
                mEntityName = args.getString(ENTITY_NAME);
            }
            mEntityId = args.getInt(ENTITY_ID, 0);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        mCloseImageView.setOnClickListener(this);

        // Runs after onCreateView has read mEntityId, so the query uses the id passed to
        // newInstance.
        mGalleryList = getImageList();

        // A null result leaves the pager without an adapter and the indicator unbound; otherwise
        // the cast needs an ArrayList at runtime or it throws ClassCastException.
        if (mGalleryList != null) {
            mGalleryViewPager.setAdapter(new ImagePagerAdapter((ArrayList<Gallery>)mGalleryList));
            mGalleryViewPager.setCurrentItem(0);
            // setViewPager reads the pager's adapter, so it must follow setAdapter.
            mIndicator.setViewPager(mGalleryViewPager);
        }
    }

    private List<Gallery> getImageList() {
        return databaseAccess.getGalleryByEntityId(mEntityId);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface GalleryCallbacks {
        public void onCloseGalleryButtonClick();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.fragment_gallery_close:
                mGalleryCallbacks.onCloseGalleryButtonClick();
                break;
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * The same list as mGalleryList; each page looks up its file name by position.
         */
        private ArrayList<Gallery> images;
        private LayoutInflater inflater;

        ImagePagerAdapter(ArrayList<Gallery> images) {
            this.images = images;
            // Taken from the activity when the adapter is built, which happens in onViewCreated
            // while attached.
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the page layout returned by instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            View imageLayout = inflater.inflate(R.layout.item_gallery_pager, view, false);
            assert imageLayout != null;
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.item_gallery_pager_image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.item_gallery_pager_progress);

            String urlLocale = "file://" + getActivity().getFilesDir().getAbsolutePath() + "/" + images.get(position).getImage();
            // The remote URL carries the same image name as a query parameter and passes through
            // Utility.getUrlWithInfo.
            final String urlRemoto = Utility.getUrlWithInfo(getActivity().getApplicationContext(), "http://www.cityguide.example/?sez=JSON&p=getFoto&image=" + images.get(position).getImage());

            // FIT_CENTER for a loaded image; it becomes CENTER only when both sources fail.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Try the locally cached copy first, fall back to the remote image and cache it
            imageLoader.displayImage(urlLocale, imageView, Utility.getDisplayImageOptions(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Runs whenever the local file cannot be loaded, which includes the first view
                    // of any image not yet saved.
                    imageLoader.displayImage(urlRemoto, imageView, Utility.getDisplayImageOptions(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            spinner.setVisibility(View.GONE);
                            try {
                                // Saves the download under the name the local URL uses; a write
                                // error is printed and the page still shows the image.
                                Utility.saveFile(loadedImage, new File(getActivity().getFilesDir(), images.get(position).getImage()).getAbsolutePath());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Both sources failed; the spinner is hidden and the view shows its
                            // content unscaled.
                            imageView.setScaleType(ImageView.ScaleType.CENTER);
                            spinner.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                    try {
                        // Also rewrites the file after a local load; any error here is ignored.
                        Utility.saveFile(loadedImage, new File(getActivity().getFilesDir(), images.get(position).getImage()).getAbsolutePath());
                    } catch (Exception e) {

                    }
                }
            });

            // The pager does not attach pages itself, so instantiateItem must add the layout to
            // the container.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each key returned by instantiateItem is the page view itself, so equality with the
            // view is the match.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is kept across saves, and restoreState ignores what it receives.
            return null;
        }
    }
}
