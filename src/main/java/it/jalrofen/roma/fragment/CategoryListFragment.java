/*
 * Lists the child categories of one parent category and reports taps to the host activity. The
 * parent id comes from the arguments and is 0 when the key is absent. onCreateView reads the list
 * from the database and hands it to the adapter. onViewCreated attaches that adapter to the list
 * view. onItemClick maps a tapped row back to the same list, so row positions and list indexes
 * match.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.adapter.CategoryListActivityAdapter;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;

import java.util.List;

import roboguice.inject.InjectView;

public class CategoryListFragment extends RoboActionBarFragment implements AdapterView.OnItemClickListener {
	private static final String PARENT_CATEGORY_ID = "PARENT_CATEGORY_ID";

	private int mCategoryParentId;
	private DatabaseAccess databaseAccess;
	private List<Category> mCategoryList;
	private CategoryListActivityAdapter categoryListActivityAdapter;

	private CategoryListCallbacks mCategoryListCallbacks;

	@InjectView(R.id.fragment_categorylist_list)
	private ListView mListView;
	
	public CategoryListFragment() {
		
	}
	
	public static CategoryListFragment newInstance(int category_parent_id) {
		CategoryListFragment categoryListFragment = new CategoryListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(PARENT_CATEGORY_ID, category_parent_id);
		categoryListFragment.setArguments(bundle);
		return categoryListFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_categorylist, container, false);
		
		databaseAccess = DatabaseAccess.getInstance(getActivity());
		Bundle bundle = getArguments();
		// Without arguments, or without the key, mCategoryParentId keeps its default of 0 and that
		// id is queried.
		if (bundle != null && bundle.containsKey(PARENT_CATEGORY_ID)) {
			mCategoryParentId = bundle.getInt(PARENT_CATEGORY_ID);
		}
		mCategoryList = getCategoryList(mCategoryParentId);
		categoryListActivityAdapter = new CategoryListActivityAdapter();	
		categoryListActivityAdapter.setmList(mCategoryList);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The list view is used only after super.onViewCreated, when the injected field is
		// available. The adapter was already built in onCreateView.
		mListView.setAdapter(categoryListActivityAdapter);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * The host activity must implement CategoryListCallbacks. If it does not, attaching fails with
	 * a ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCategoryListCallbacks = (CategoryListCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implements CategoryListCallbacks");
		}
	}

	private List<Category> getCategoryList(int category_parent_id){
		List<Category> categoryList = databaseAccess.getCategoryListByParentId(category_parent_id);
		return categoryList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Uses mCategoryList, the same list the adapter was given, so position points at the row
		// that was shown.
		mCategoryListCallbacks.onCategoryClick(mCategoryList.get(position));
	}

	public interface CategoryListCallbacks {
		void onCategoryClick(Category category);
	} 

}
