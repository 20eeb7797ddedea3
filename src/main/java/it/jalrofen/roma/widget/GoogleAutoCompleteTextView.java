/*
 * Address text box whose suggestions come from the geocoding service. init attaches an adapter
 * whose filter sends the typed text to the service and fills the dropdown with the addresses it
 * returns, and a click listener that passes the chosen address to the registered
 * OnTextViewClickListener. init must be called after construction; until then the box gives no
 * suggestions.
 */
package it.jalrofen.roma.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import it.jalrofen.roma.asynctask.GeocodeTask;
import it.jalrofen.roma.model.GeocodeDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Text box that suggests the addresses the geocoding service finds for the typed text; the
 * chosen suggestion goes to the OnTextViewClickListener.
 */
public class GoogleAutoCompleteTextView extends AutoCompleteTextView {

	private OnTextViewClickListener mOnTextViewClickListener;

	public GoogleAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any adapter or item listener set earlier; calling it again starts with an empty
	 * suggestion list.
	 */
	public void init() {
		setAdapter(new IndirizziAdapter(getContext()));
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnTextViewClickListener != null) {
					// The item is the address string the adapter holds at that position.
					mOnTextViewClickListener.onTextViewClickListener((String) parent.getItemAtPosition(position));
				}
			}
		});
	}

	public void setOnTextViewClickListener(OnTextViewClickListener listener) {
		mOnTextViewClickListener = listener;
	}

	public interface OnTextViewClickListener {
		void onTextViewClickListener(String item);
	}

	/**
	 * Suggestions: every address found for the text, unfiltered. The filter runs on its own
	 * thread, so the request is made there.
	 */
	private static class IndirizziAdapter extends ArrayAdapter<String> {

		public IndirizziAdapter(Context context) {
			super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					// A null constraint leaves count at 0, so publishResults clears the dropdown.
					if (constraint != null) {
						// A blocking network call; it is acceptable here only because
						// performFiltering runs off the main thread.
						List<String> indirizzi = new Ricerca().cerca(constraint.toString());
						results.values = indirizzi;
						results.count = indirizzi.size();
					}
					return results;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Stops clear and addAll from each notifying the list, so the view is told
					// about the change once.
					setNotifyOnChange(false);
					clear();
					if (results.count > 0) {
						addAll((List<String>) results.values);
						notifyDataSetChanged();
					} else {
						// An empty result invalidates the list, which hides the dropdown instead
						// of leaving an empty one showing.
						notifyDataSetInvalidated();
					}
				}
			};
		}
	}

	/**
	 * The request of GeocodeTask, made on the calling thread.
	 */
	private static class Ricerca extends GeocodeTask {

		/**
		 * Calls doInBackground directly on the calling thread, so GeocodeTask's own threading is
		 * bypassed and the result comes back synchronously.
		 */
		List<String> cerca(String testo) {
			List<String> indirizzi = new ArrayList<String>();
			GeocodeDetail geocodeDetail = doInBackground(testo);
			// A null reply or null results gives an empty list, which the filter reports as count
			// 0.
			if (geocodeDetail != null && geocodeDetail.getResults() != null) {
				for (GeocodeDetail.Result result : geocodeDetail.getResults()) {
					indirizzi.add(result.getFormatted_address());
				}
			}
			return indirizzi;
		}
	}
}
