/*
 * Shows a filter panel where the user types search text and ticks categories, then hands the
 * ticked category ids and the text to the host activity. Two fixed rows with ids -1 and -2 sit in
 * the static layout above the categories read from the database with parent id 0. Each row's
 * checkbox listener keeps mCheckedCategoryList in step with the ticks and uses categoryCheckbox to
 * untick rows that exclude each other. The host must implement FilterCallbacks, checked in
 * onAttach, and each of the three buttons hides the keyboard before calling it.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class FilterFragment extends RoboActionBarFragment implements View.OnClickListener {

    @InjectView(R.id.fragment_filter_searchtext)
    EditText mEditText;
    @InjectView(R.id.fragment_filter_button)
    Button mConfirmButton;
    @InjectView(R.id.fragment_filter_filterlist)
    LinearLayout mFilterListLayout;
    @InjectView(R.id.fragment_filter_staticfilterslayout)
    LinearLayout mStaticFiltersLayout;

    @InjectView(R.id.chiudi_dialog)
    ImageView chiudiDialog;

    /**
     * Set in onAttach from the host activity; onClick calls it directly.
     */
    private FilterCallbacks mFilterCallbacks;
    private List<Category> mCategoryList;
    /**
     * Ids currently ticked, in tick order; this same list object is what the callback receives,
     * and it holds -1 as soon as the All row is built.
     */
    private List<Integer> mCheckedCategoryList;
    /**
     * Checkboxes that a later tick may have to untick, keyed by category id; a database row enters
     * it only when ticked, and entries are dropped only by the exclusion rules, not when the user
     * unticks a row.
     */
    private HashMap<Integer, CheckBox> categoryCheckbox;
    private DatabaseAccess mDatabaseAccess;

    @InjectView(R.id.fragment_filter_searchbutton)
    ImageButton mSearchButton;

    public static FilterFragment newInstance() {
        FilterFragment fragment = new FilterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_filter, container, false);

        // Must be set before getCategoryList on the next line, which reads it.
        mDatabaseAccess = DatabaseAccess.getInstance(getActivity());

        mCategoryList = getCategoryList();
        // Both collections must exist before onViewCreated, where addListElement records the
        // preselected -1 row in them.
        mCheckedCategoryList = new ArrayList<Integer>();
        categoryCheckbox = new HashMap<>();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Synthetic row with id -1; it is the only row built already ticked.
        Category allCategories = new Category();
        allCategories.setId(-1);
        allCategories.setNomeEng("All categories");
        allCategories.setNomeIta("Tutte le categorie");
        addListElement(savedInstanceState, allCategories, true);

        // Synthetic row with id -2; it excludes -1 and is excluded by it.
        Category recommended = new Category();
        recommended.setId(-2);
        recommended.setNomeEng("Recommended");
        recommended.setNomeIta("Consigliati");
        addListElement(savedInstanceState, recommended, true);

        // Database rows go into mFilterListLayout; only ids >= 0 take part in the rule that
        // unticks -1 and in removeOtherCategories.
        for (final Category category : mCategoryList) {
            addListElement(savedInstanceState, category, false);
        }

        mConfirmButton.setOnClickListener(this);
        mSearchButton.setOnClickListener(this);
        chiudiDialog.setOnClickListener(this);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }

    }

    private void addListElement(Bundle savedInstanceState, final Category category, boolean staticItem) {
        // Inflated without a parent, so the row is attached only by the addView calls at the end.
        View itemLayout = getLayoutInflater(savedInstanceState).inflate(R.layout.item_filterlist, null, false);
        if (itemLayout != null) {
            TextView textView = (TextView) itemLayout.findViewById(R.id.item_filterlist_text);
            textView.setText(category.getNome());
            final CheckBox checkBox = (CheckBox) itemLayout.findViewById(R.id.item_filterlist_checkbox);
            // The checkbox is ticked before its listener is set, so no callback fires and the id
            // is recorded here by hand.
            if (category.getId() == -1) {
                checkBox.setChecked(true);
                categoryCheckbox.put(category.getId(), checkBox);
                mCheckedCategoryList.add(category.getId());
            }
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Example: with -1 ticked, ticking category 5 adds 5 to the list and map, then
                    // unticks -1; that setChecked(false) re-enters the -1 listener's else branch,
                    // which drops -1 from the list, and the map entry is removed right after.
                    if (isChecked) {
                        mCheckedCategoryList.add(category.getId());
                        categoryCheckbox.put(category.getId(), checkBox);
                        if (category.getId() == -1) {
                            // Unticks every ticked database category; each setChecked(false)
                            // re-enters that row's listener, which removes its id from the list.
                            removeOtherCategories();
                            if (categoryCheckbox.containsKey(-2)) {
                                categoryCheckbox.get(-2).setChecked(false);
                                categoryCheckbox.remove(-2);
                            }
                        } else if (category.getId() == -2) {
                            if (categoryCheckbox.containsKey(-1)) {
                                categoryCheckbox.get(-1).setChecked(false);
                                categoryCheckbox.remove(-1);
                            }
                        } else if (category.getId() >= 0) {
                            if (categoryCheckbox.containsKey(-1)) {
                                categoryCheckbox.get(-1).setChecked(false);
                                categoryCheckbox.remove(-1);
                            }
                        }
                    }
                    else {
                        // Boxing forces List.remove(Object); a bare int would be taken as an
                        // index.
                        mCheckedCategoryList.remove(new Integer(category.getId()));
                    }
                }
            });

            if (staticItem) {
                mStaticFiltersLayout.addView(itemLayout);
            }
            else {
                mFilterListLayout.addView(itemLayout);
            }
        }
    }

    /**
     * The explicit iterator allows removing entries while walking the map without a
     * ConcurrentModificationException; keys -1 and -2 are below 0 and stay.
     */
    private void removeOtherCategories() {
        Iterator<Map.Entry<Integer, CheckBox>> iterator = categoryCheckbox.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, CheckBox> pair = iterator.next();
            if (pair.getKey() >= 0) {
                pair.getValue().setChecked(false);
                iterator.remove();
            }
        }
    }

    private List<Category> getCategoryList() {
        // Categories whose parent id is 0; each becomes one non-static row.
        return mDatabaseAccess.getCategoryListByParentId(0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host lacks FilterCallbacks, rethrowing with a clearer
            // message.
            mFilterCallbacks = (FilterCallbacks) activity;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException("Activity must implement FilterCallbacks");
        }
    }


    public interface FilterCallbacks {
        public void onConfirmButtonClick(List<Integer> checkedCategoryList, String searchText);
        public void onChiudiButtonClick();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Read on every click, though the close button does not use it.
        String searchText = mEditText.getText().toString();

        switch (id) {
            case R.id.chiudi_dialog:
                closeKeyboard();
                mFilterCallbacks.onChiudiButtonClick();
                break;
            case R.id.fragment_filter_searchbutton:
                closeKeyboard();
                // The search button and the confirm button report exactly the same data.
                mFilterCallbacks.onConfirmButtonClick(mCheckedCategoryList, searchText);
                break;
            case R.id.fragment_filter_button:
                closeKeyboard();
                mFilterCallbacks.onConfirmButtonClick(mCheckedCategoryList, searchText);
                break;
        };
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }
}
