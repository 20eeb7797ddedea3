/*
 * Shows a list of entities with three sort orders, a text filter and, in some categories, an
 * auto-advancing image carousel of the first five entities, added to the list as a header. The
 * host activity must implement EntityListCallbacks, which onAttach checks, and receives item,
 * filter and explore clicks. Data arrives through setmEntityList, which must run after
 * onViewCreated because it uses the injected views and the adapter made there. setmEntityList
 * builds the carousel, the sort buttons add or remove it as a header, and its timer starts in
 * onResume and stops in onPause.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.EntityListMapActivity;
import it.jalrofen.roma.adapter.EntityListAdapter;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.CarouselRunnable;
import it.jalrofen.roma.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import roboguice.inject.InjectView;

public class EntityListFragment extends RoboActionBarFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Takes no arguments; the list arrives later through setmEntityList.
	 */
	public static EntityListFragment newInstance() {
		EntityListFragment entityListFragment = new EntityListFragment();
		return entityListFragment;
	}

	/**
	 * Set in onAttach from the host. onClick also casts it to EntityListMapActivity to report
	 * tracking events, so sort clicks need the host to be that class.
	 */
	private EntityListCallbacks entityListCallbacks;
	private EntityListAdapter mEntityListAdapter;
	/**
	 * Set by setEmptyViewText. When true, no carousel is built or shown and onItemClick does not
	 * shift positions.
	 */
	private boolean mIsPreferitiPage = false;
	/**
	 * The same list object is handed to the adapter, so the in-place sorts in onClick reorder what
	 * the adapter shows once notifyDataSetChanged runs.
	 */
	private List<Entity> mEntityList;

	@InjectView(R.id.fragment_locallist_list)
	private ListView mListView;

	@InjectView(R.id.fragment_entitylist_header)
	TextView mHeaderText;

	@InjectView(R.id.fragment_entitylist_filterbutton)
	private  Button mFilterButton;

	@InjectView(R.id.fragment_entitylist_recommendedOrderButton)
	RadioButton mRecommendedOrderButton;

	@InjectView(R.id.fragment_entitylist_distanceOrderButton)
	RadioButton mDistanceOrderButton;

	@InjectView(R.id.fragment_entitylist_alphabeticalOrderButton)
	RadioButton mAlphabeticalOrderButton;
	@InjectView(R.id.fragment_entitylist_searchtext)
	EditText mSearchEditText;
	@InjectView(R.id.fragment_entitylist_risultati)
	TextView mRisultatiTextview;

	@InjectView(R.id.empty_list_view)
	TextView mEmptyView;

	@InjectView(R.id.empty_fav_list_view)
	View mEmptyFavView;

	@InjectView(R.id.fragment_entitylist_radiogroup)
	private RadioGroup mRadioGroup;

	@InjectView(R.id.fragment_entitylist_filterbarlayout)
	LinearLayout mFilterBarLayout;

	/**
	 * Obtained in onCreateView and used for category lookups; showInCateogory and the carousel
	 * depend on it.
	 */
	private DatabaseAccess mDatabaseAccess;

	private static final String PREFERITI = "PREFERITI";

	private List<Entity> mEntityListForAdapter = new LinkedList<Entity>();
	private boolean loadingItems = false;

	/**
	 * Shared loader instance used by the carousel pages to fetch images.
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_entitylist, container, false);

		mDatabaseAccess = DatabaseAccess.getInstance(getActivity());

		// The explore button sits inside the favourites empty view and forwards its clicks to the
		// host.
		rootView.findViewById(R.id.empty_fav_list_view_esplora).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				entityListCallbacks.onEsploraButtonClick();
			}
		});

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// In landscape the filter bar, with its sort buttons and search field, is hidden.
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
			mFilterBarLayout.setVisibility(View.GONE);
		}

		// mEntityList is normally still null here, so the adapter gets its real list later in
		// setmEntityList.
		mEntityListAdapter = new EntityListAdapter();
		mEntityListAdapter.setmList(mEntityList);
		File imagesDir = Utility.getInternalImagesDirectory(getActivity());
		mEntityListAdapter.setmInternalImagesDir(imagesDir);

		mListView.setOnItemClickListener(this);
		mFilterButton.setOnClickListener(this);

		mAlphabeticalOrderButton.setOnClickListener(this);
		mDistanceOrderButton.setOnClickListener(this);
		mRecommendedOrderButton.setOnClickListener(this);
		// Recommended is the default order; it matches the priority-and-distance sort that
		// setmEntityList applies.
		mRecommendedOrderButton.setChecked(true);

		mSearchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

				// Each keystroke refilters the adapter. onItemClick reads the filtered list, so
				// list positions refer to filtered entries.
				mEntityListAdapter.getFilter().filter(charSequence);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}


	private static final int ITEM_FOR_PAGE = 50;

	public void setHeaderText(String text) {
		mHeaderText.setText(text);
	}

	/**
	 * Picks which empty view the list uses and hides the other. setmEntityList reads
	 * mIsPreferitiPage when deciding on the carousel, so this should be called before it.
	 */
	public void setEmptyViewText(boolean preferiti) {
		mIsPreferitiPage = preferiti;
		if(preferiti){
			mEmptyView.setVisibility(View.GONE);
			mListView.setEmptyView(mEmptyFavView);
		}else{
			mEmptyFavView.setVisibility(View.GONE);
			mListView.setEmptyView(mEmptyView);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While the carousel header is shown, list positions are one higher than filtered-list
		// indexes. For example, with the carousel visible, a tap at position 3 selects filtered
		// entry 2.
		List<Entity> list = mEntityListAdapter.getmFilteredList();

		int pos = position;

		if (!mIsPreferitiPage && mIsCarouselVisible)
			pos--;

		entityListCallbacks.onEntityListItemSelected(list.get(pos));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails early with a clearer message when the host does not implement the callbacks.
			entityListCallbacks = (EntityListCallbacks) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException("Activity must implement EntityListCallbacks");
		}
	}

	public void setmEntityList(List<Entity> mEntityList) {
		setmEntityList(mEntityList, null);
	}

	/**
	 * wordList only controls sorting. When it is non-null the given order is kept; otherwise the
	 * list is sorted by priority and distance so that it matches the checked recommended button.
	 */
	public void setmEntityList(List<Entity> mEntityList, List<String> wordList){

		// An empty or null list hides the sort buttons; a later list with entities shows them again.
		if( mEntityList == null || mEntityList.size() == 0){
			mRadioGroup.setVisibility(View.GONE);

		} else
			mRadioGroup.setVisibility(View.VISIBLE);

		// regola la posizione di priorita (dipende dalla lat e lng)

		this.mEntityList = mEntityList;

		if (wordList == null && this.mEntityList != null)
			Collections.sort(this.mEntityList, Entity.getComparator(Entity.SortParameter.PRIORITA_AND_DISTANCE));

		// The carousel is built only outside favourites, only in a category where
		// showInCateogory() holds, and only when the device is not in landscape or there is a
		// connection. It starts hidden because the default order is the recommended one; the
		// header of an earlier list comes off before the new carousel replaces it.
		if (!mIsPreferitiPage && (!(getResources().getBoolean(R.bool.landscape)) || IlJalrofenSession.getInstance().getConnection()) && showInCateogory()) {
			hideCarousel();
			initCarousel();
		}

		// The adapter is set on the ListView again after notifying, so the list redraws with the
		// new data and picks up any header change made by hideCarousel.
		mEntityListAdapter.setmList(this.mEntityList);

		mEntityListAdapter.notifyDataSetChanged();

		mListView.setAdapter(mEntityListAdapter);
		mRecommendedOrderButton.setChecked(true);
		// The result count is the unfiltered size, or 0 for a null list.
		mRisultatiTextview.setText(String.valueOf(this.mEntityList != null ? this.mEntityList.size() : 0));

	}

	@Override
	public void onClick(View view) {

		int id  = view.getId();
		// The three order buttons sort mEntityList in place, so the adapter's list changes too.
		// Recommended order hides the carousel and the other two show it, under the same
		// conditions used in setmEntityList. Each sort reports its own tracking event to the host.
		switch (id) {

			case R.id.fragment_entitylist_filterbutton: {

				entityListCallbacks.onFilterButtonClick();
				break;
			}

			case R.id.fragment_entitylist_recommendedOrderButton:{
				if(mEntityList != null){
					Collections.sort(mEntityList, Entity.getComparator(Entity.SortParameter.PRIORITA_AND_DISTANCE));
					// Acts only while the carousel is visible, so the header is not removed twice.
					if (mIsCarouselVisible && !mIsPreferitiPage && (!(getResources().getBoolean(R.bool.landscape)) || IlJalrofenSession.getInstance().getConnection()))
						hideCarousel();
					mEntityListAdapter.notifyDataSetChanged();
					((EntityListMapActivity)entityListCallbacks).tracking(R.string.tracking_schede_categoria_default);
				}
				break;
			}

			case R.id.fragment_entitylist_distanceOrderButton:{
				if(mEntityList != null){
					Collections.sort(mEntityList, Entity.getComparator(Entity.SortParameter.DISTANCE));
					// The visibility flag keeps showCarousel from running while the header is
					// already in place.
					if (!mIsCarouselVisible && !mIsPreferitiPage && (!(getResources().getBoolean(R.bool.landscape)) || IlJalrofenSession.getInstance().getConnection()))
						showCarousel();
					mEntityListAdapter.notifyDataSetChanged();
					((EntityListMapActivity)entityListCallbacks).tracking(R.string.tracking_schede_categoria_distanza);
				}
				break;
			}

			case R.id.fragment_entitylist_alphabeticalOrderButton:{
				if(mEntityList != null){
					Collections.sort(mEntityList, Entity.getComparator(Entity.SortParameter.ALPHABETIC));
					if (!mIsCarouselVisible && !mIsPreferitiPage && (!(getResources().getBoolean(R.bool.landscape)) || IlJalrofenSession.getInstance().getConnection()))
						showCarousel();
					mEntityListAdapter.notifyDataSetChanged();
					((EntityListMapActivity)entityListCallbacks).tracking(R.string.tracking_schede_categoria_alfabetico);
				}
				break;
			}
		}

	}

	public EntityListAdapter getmEntityListAdapter() {
		return mEntityListAdapter;
	}

	/**
	 * Returns true only when the list has entities and the first entity's category has a parent
	 * other than 10. Any exception during the lookup gives false, including the one thrown when no
	 * category is found.
	 */
	private boolean showInCateogory() {
		try {
			if (mEntityList != null && mEntityList.size() > 0) {
				Entity entity = mEntityList.get(0);
				Category category = mDatabaseAccess.getCategoryByEntityId(entity.getId());

				return category.getParent() != 10;
			}
		} catch (Exception e) {
		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes the carousel timer; startCarousel does nothing until the carousel has been
		// built.
		startCarousel();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the timer and drops the handler, so the next onResume creates a fresh one.
		stopCarousel();
	}

	private View mCarousel;
	private Handler mHandler;
	private CarouselRunnable mCarouselRunnable;
	private ViewPager mCarouselViewPager;
	private List<Entity> mCarouselEntityList;
	/**
	 * Milliseconds between automatic page turns, and also the delay after a manual swipe.
	 */
	private static final int mCarouselInterval = 1800;
	/**
	 * Tells whether the carousel is currently a list header. Only showCarousel and hideCarousel
	 * change it, and both do so only when showInCateogory holds.
	 */
	private boolean mIsCarouselVisible = false;

	private void initCarousel() {

		// Carousel pages use up to the first five entities in the list's current order, which
		// setmEntityList has just sorted.
		mCarouselEntityList = getEntities();

		if (mCarouselEntityList != null) {

			for (Entity entity : mCarouselEntityList) {

				if (entity != null) {

					// The category colour and id are copied onto each entity so that
					// instantiateItem can choose the icon by category id.
					Category category = mDatabaseAccess.getCategoryByEntityId(entity.getId());

					if (category != null) {
						entity.setCategoryColor(category.getColore());
						entity.setCategoryId(category.getId());
					}
				}
			}

			mCarousel = getActivity().getLayoutInflater().inflate(R.layout.view_header_listview_home_internal, null);
			mCarouselViewPager = (ViewPager) mCarousel.findViewById(R.id.fragment_carousel_viewpager);
			// Every scroll, manual or automatic, pushes the next automatic advance a full interval
			// away. While the timer is stopped mHandler is null, and the resulting exception is
			// caught and printed.
			mCarouselViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					try {
						mHandler.removeCallbacks(mCarouselRunnable);
						mHandler.postDelayed(mCarouselRunnable, mCarouselInterval);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onPageSelected(int position) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			mCarouselViewPager.setAdapter(new ImagePagerAdapter(mCarouselEntityList));

			// start near the middle of the endless pager, aligned to the first entity
			int middlePosition = 0;
			if (mCarouselEntityList != null && mCarouselEntityList.size() > 0) {
				// Integer division rounds the midpoint down to a multiple of the list size, so the
				// first page shows entity 0 with room to swipe far in both directions. With 5
				// entities: 2147483647/2 = 1073741823, /5 = 214748364, *5 = 1073741820, and
				// 1073741820 % 5 = 0.
				middlePosition = (Integer.MAX_VALUE / 2) / mCarouselEntityList.size() * mCarouselEntityList.size();
			}

			mCarouselViewPager.setCurrentItem(middlePosition, false);
			mCarouselViewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_margin));
			mCarouselViewPager.setOffscreenPageLimit(5);
		}
	}

	/**
	 * The adapter is detached while the header is added, because ListView on older platforms
	 * accepts header views only before setAdapter.
	 */
	private void showCarousel() {

		if (showInCateogory()) {
			mIsCarouselVisible = true;
			mListView.setAdapter(null);
			// The header is not selectable as a list item; clicks on its images are handled by the
			// pager pages.
			mListView.addHeaderView(mCarousel, null, false);
			mListView.setAdapter(mEntityListAdapter);
			startCarousel();
		}
	}

	/**
	 * The timer stops even when showInCateogory is false and the header is left in place.
	 */
	private void hideCarousel() {

		stopCarousel();

		if (showInCateogory()) {
			mIsCarouselVisible = false;
			mListView.removeHeaderView(mCarousel);
		}
	}

	/**
	 * The first call after a stop creates a handler and a new CarouselRunnable over the pager,
	 * with Integer.MAX_VALUE as the page count. A call while a handler already exists only posts
	 * the existing runnable again.
	 */
	private void startCarousel() {

		if (mCarousel != null) {
			if (mHandler == null) {
				mHandler = new Handler();

				if (mCarouselEntityList != null) {
					mCarouselRunnable = new CarouselRunnable(mHandler, mCarouselViewPager, Integer.MAX_VALUE, mCarouselInterval);
					mHandler.postDelayed(mCarouselRunnable, mCarouselInterval);
				}

			} else
				mHandler.postDelayed(mCarouselRunnable, mCarouselInterval);
		}
	}

	private void stopCarousel() {
		// Nulling mHandler makes the next startCarousel build a new handler and runnable.
		if (mCarousel != null && mHandler != null) {
			mHandler.removeCallbacks(mCarouselRunnable);
			mHandler = null;
		}
	}

	/**
	 * Copies at most the first five entities; a shorter list gives all of them, so a list of 3
	 * gives 3.
	 */
	private List<Entity> getEntities() {

		int num = 5;
		List<Entity> entities = new ArrayList<Entity>(num);

		for (int i = 0; i < num; i++) {

			if (i < mEntityList.size())
				entities.add(mEntityList.get(i));
		}

		return entities;
	}

	/**
	 * Pages are inflated on demand and removed in destroyItem. No pager state is saved or
	 * restored.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private List<Entity> entities;
		private LayoutInflater inflater;

		ImagePagerAdapter(List<Entity> entityList) {

			this.entities = entityList;
			this.inflater = getActivity().getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// A huge count, combined with positions wrapped by modulo in instantiateItem, makes
			// the pager seem endless.
			return entities != null ? Integer.MAX_VALUE : 0;
		}

		@Override
		public Object instantiateItem(final ViewGroup view, int position) {

			// Wraps the virtual position onto the real list. For example, position 1073741822 with
			// 5 entities shows entity 2.
			position %= entities.size();
			final Entity entity = entities.get(position);
			View imageLayout = inflater.inflate(R.layout.item_home_gallery_pager_new, view, false);

			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.item_gallery_pager_image);

			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.item_gallery_pager_progress);

			TextView entityDataTextView = (TextView) imageLayout.findViewById(R.id.item_gallery_pager_data);
			TextView entityNameTextView = (TextView) imageLayout.findViewById(R.id.item_gallery_pager_text);

			ImageView imageCat = (ImageView) imageLayout.findViewById(R.id.item_gallery_pager_icon);
			Category category;

			// Entities whose category id was never set use the category with id 1 for the icon.
			if (entity.getCategoryId() > 0) {
				category = mDatabaseAccess.getCategoryById(entity.getCategoryId());
			} else {
				category = mDatabaseAccess.getCategoryById(1);
			}

			if (category != null && category.getMenu_icon() != null) {
				imageCat.setImageBitmap(Utility.getBitmapFromBase64(category.getMenu_icon()));
			}

			/* CODICE PER ENTITA' */
			entityNameTextView.setText(entity.getNome());

			Date startDate = entity.getEventoDal();
			Date endDate = entity.getEventoAl();
			// The date line is hidden when formatPeriod returns null.
			String dateString = Utility.formatPeriod(getActivity(), startDate, endDate);

            if (dateString != null) {
                entityDataTextView.setVisibility(View.VISIBLE);
                entityDataTextView.setText(dateString);
            } else
                entityDataTextView.setVisibility(View.GONE);

			// Tapping a page image opens that entity through the same callback as a tap on a list
			// row.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (entityListCallbacks != null) {
						entityListCallbacks.onEntityListItemSelected(entity);
					}
				}

			});


			File imagesDir = Utility.getInternalImagesDirectory(getActivity());
			String urlLocale;
			// The local path and the remote request both use the entity's image name.
			urlLocale = "file://" + imagesDir.getAbsolutePath() + "/" + entity.getImageUrl();
			final String urlRemoto = Utility.getUrlWithInfo(getActivity().getApplicationContext(), "http://www.cityguide.example/?sez=JSON&p=getFoto&image=" + entity.getImageUrl());

			// CENTER is used while loading; it switches to CENTER_CROP once an image arrives.
			imageView.setScaleType(ImageView.ScaleType.CENTER);

			if (entity.getImageUrl() != null && !entity.getImageUrl().equals("")) {

				// try the locally cached image first, fall back to the remote one and cache it
				mImageLoader.displayImage(urlLocale, imageView, Utility.getDisplayImageOptions(), new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						spinner.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

						// The local copy failed, so the remote image is fetched. On success the
						// bitmap is saved under the images directory with the image name, so later
						// loads find it locally, and the entity is marked as having a photo. On
						// failure it is marked as having none.
						mImageLoader.displayImage(urlRemoto, imageView, Utility.getDisplayImageOptions(), new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
								spinner.setVisibility(View.GONE);
	
								entity.setFotoPresente(true);
								
								Utility.saveFile(loadedImage, new File(Utility.getInternalImagesDirectory(imageView.getContext()),entity.getImageUrl()).getAbsolutePath());
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								spinner.setVisibility(View.GONE);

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

			} else
				imageView.setImageResource(R.drawable.gallery_placeholder);

			// The page view itself is the key object, which isViewFromObject matches by equality.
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

	/**
	 * Implemented by the host activity. onEsploraButtonClick comes from the button inside the
	 * favourites empty view.
	 */
	public interface EntityListCallbacks {
		public void onEntityListItemSelected(Entity entity);

		public void onFilterButtonClick();

		public void onEsploraButtonClick();
	}
}
