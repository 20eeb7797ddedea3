/*
 * Runs an auto-scrolling image carousel of the entities the database marks for the home screen.
 * Before the pager gets its adapter, onCreateView loads the list and gives each entity its
 * category colour and id. A CarouselRunnable posted on a Handler moves the pager every 3000 ms.
 * onResume starts it, onPause and onDestroyView stop it, and a page change restarts the wait and
 * turns the direction round at either end. Each page shows the entity's name and a line in its
 * category colour. Its image loads from the internal images directory first, then from the remote
 * service, and the downloaded copy is saved locally. Taps on an image go to whatever callbacks
 * setCallbacks supplied.
 */
package it.jalrofen.roma.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import it.jalrofen.roma.R;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.utility.CarouselRunnable;
import it.jalrofen.roma.utility.Utility;

import java.io.File;
import java.util.List;

import roboguice.inject.InjectView;

public class CarouselFragment extends RoboActionBarFragment {
	
	@InjectView (R.id.fragment_carousel_viewpager)
	private ViewPager mCarouselViewPager;
	@InjectView (R.id.indicator)
	private CirclePageIndicator mIndicator;
	/**
	 * Taken once in the constructor and shared by every page the adapter builds.
	 */
	private ImageLoader mImageLoader;
	private DatabaseAccess mDatabaseAccess;
	private List<Entity> mHomeEntityList;
	/**
	 * Null when there is no view or the carousel has not started yet. startCarousel uses the null
	 * to know it must create a new handler and runnable for the current pager.
	 */
	private Handler mHandler;
	private CarouselRunnable mCarouselRunnable;
	private static final int mCarouselInterval = 3000; // Milliseconds
	/**
	 * Set through setCallbacks rather than onAttach, so it may be null. The image click listener
	 * checks for null before using it.
	 */
	private CarouselFragmentCallbacks mCallbacks;
	
	public CarouselFragment() {
		mImageLoader = ImageLoader.getInstance(); 
    }
	
	public static CarouselFragment newInstance() {
		CarouselFragment carouselFragment = new CarouselFragment();
		
		return carouselFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_carousel, container, false);
		
		mDatabaseAccess = DatabaseAccess.getInstance(getActivity());
		mHomeEntityList = getHomeEntity();
	
		// Each non-null entity gets its category looked up one at a time. If no category is found,
		// the entity keeps whatever colour and id it already had.
		if (mHomeEntityList != null) {
			for (Entity entity : mHomeEntityList) {
				if (entity != null) {
					Category mCategory = mDatabaseAccess.getCategoryByEntityId(entity.getId());
					if (mCategory != null) {
						entity.setCategoryColor(mCategory.getColore());
						entity.setCategoryId(mCategory.getId());
					}
				}
			}	
		}
	    
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// With a null list there is no adapter or indicator, and startCarousel never creates a
		// runnable.
		if (mHomeEntityList != null) {
			mCarouselViewPager.setAdapter(new ImagePagerAdapter(mHomeEntityList));
			mCarouselViewPager.setCurrentItem(0);

			mIndicator.setViewPager(mCarouselViewPager);
			mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// removeCallbacks drops every pending post of the runnable, so stopping and
					// then starting leaves exactly one post, a full interval away. A manual swipe
					// therefore resets the timer.
					stopCarousel();
					
					// Reverse the scrolling direction at either end
					if (position == 0) {
						// The direction changes only at the ends. On a page in the middle the
						// runnable keeps the direction it had, so the carousel goes back and forth
						// instead of wrapping around.
						mCarouselRunnable.setCurrentDirection(CarouselRunnable.NEXT);
					} else if (position == mHomeEntityList.size() - 1) {
						mCarouselRunnable.setCurrentDirection(CarouselRunnable.PREV);
					}
					
					startCarousel();
	            }
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        startCarousel();
    }
	 
	 @Override
    public void onPause() {
        super.onPause();
        stopCarousel();
    }

	/**
	 * The runnable drives this view's pager, so it goes with the view; the next view gets its own
	 * on resume.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopCarousel();
		mHandler = null;
	}

	/**
	 * The runnable is created with the first handler of each view; a later call only posts it again.
	 * If the list was null the runnable stays null.
	 */
	private void startCarousel() {
		if (mHandler == null) {
			mHandler = new Handler();
			if(mHomeEntityList != null) {
				mCarouselRunnable = new CarouselRunnable(mHandler, mCarouselViewPager, mHomeEntityList.size(), mCarouselInterval);
				mHandler.postDelayed(mCarouselRunnable, mCarouselInterval);
			}
		} else {
			mHandler.postDelayed(mCarouselRunnable, mCarouselInterval);
		}
	}

	/**
	 * A no-op before the first start or after onDestroyView has cleared the handler.
	 */
	private void stopCarousel() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mCarouselRunnable);
		}
	}

	/**
	 * Each page view is itself the key object that instantiateItem returns, so isViewFromObject
	 * compares identity-equal views and destroyItem removes that same view.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

        private List<Entity> entities;
        private LayoutInflater inflater;
        
        ImagePagerAdapter(List<Entity> entities) {
            this.entities = entities;
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            if (entities != null) {
                return entities.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            final Entity entity = entities.get(position);
            View imageLayout = inflater.inflate(R.layout.item_home_gallery_pager, view, false);
            assert imageLayout != null;

            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.item_gallery_pager_image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.item_gallery_pager_progress);
            TextView entityNameTextView = (TextView) imageLayout.findViewById(R.id.item_gallery_pager_text);
            View line = imageLayout.findViewById(R.id.item_gallery_pager_line);

            // Color.parseColor throws on a string it cannot parse, so only null and empty are
            // skipped here. An entity without a colour keeps the layout's default line.
            String color = entity.getCategoryColor();
            if (color != null && !color.equals("")) {
            	line.setBackgroundColor(Color.parseColor(entity.getCategoryColor()));	
            }
            
    		entityNameTextView.setText(entity.getNome());
    		
    		imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mCallbacks != null) {
						mCallbacks.onEntityClick(entity);
					}
				}
			});

    		//Prepare url
            File file = Utility.getInternalImagesDirectory(getActivity());
    		String pathLocal = "file://" + file.getAbsolutePath() + "/" + entity.getImageUrl();
    		final String pathRemote = Utility.getUrlWithInfo(getActivity().getApplicationContext(), "http://www.cityguide.example/?sez=JSON&p=getFoto&image=" + entity.getImageUrl());

			// CENTER while the image loads or is missing. Both success paths switch to CENTER_CROP
			// once a bitmap arrives.
			imageView.setScaleType(ImageView.ScaleType.CENTER);
            if (entity.getImageUrl() != null && !entity.getImageUrl().equals("")) {
				mImageLoader.displayImage(pathLocal, imageView, Utility.getDisplayImageOptions(),
	    		new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                	spinner.setVisibility(View.VISIBLE);
                }
            	// A failed local load, for example when the file was never saved, falls back to
            	// the remote URL. The spinner started by the local attempt stays visible until the
            	// remote attempt finishes.
            	@Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            			//Load remote image
            			mImageLoader.displayImage(pathRemote, imageView, Utility.getDisplayImageOptions(), 
                		new SimpleImageLoadingListener() {
    	                @Override
    	                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    	                	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	                    spinner.setVisibility(View.GONE);
    	                    // The bitmap is written under the same file name that pathLocal uses,
    	                    // so the next time this page is built the local load can find it.
    	                    entity.setFotoPresente(true);
    	                    
    	                   	//Save image
    	                    File file = Utility.getInternalImagesDirectory(imageView.getContext());
    	                    Utility.saveFile(loadedImage, new File(file, entity.getImageUrl()).getAbsolutePath());
    	                }
    	
    	                @Override
    	                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            spinner.setVisibility(View.GONE);
                            // setFotoPresente records whether either attempt produced an image:
                            // true after any successful load and false only when the remote
                            // attempt also fails.
                            entity.setFotoPresente(false);
    	                }
                	});	
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    spinner.setVisibility(View.GONE);
                    entity.setFotoPresente(true);
                }
            });
            } else {
            	// With no image name, neither load is tried and the spinner is never shown.
            	imageView.setImageResource(R.drawable.gallery_placeholder);	
            }

            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
	
	private List <Entity> getHomeEntity() {
		List<Entity> list = mDatabaseAccess.getHomeEntity();
		
		return list;
	}
	
	public void setCallbacks(CarouselFragmentCallbacks callbacks) {
		mCallbacks = callbacks;
	}
	
	public interface CarouselFragmentCallbacks {
		void onEntityClick(Entity entity);
	}
}
