/*
 * Shows a date picker and a time picker and, on OK, reports both to the host activity, which must
 * implement DateTimePickerCallback or the cast throws ClassCastException.
 */
package it.jalrofen.roma.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import it.jalrofen.roma.R;

/**
 * Dialog to choose a date and a time; OK hands them to the hosting activity, which implements
 * DateTimePickerCallback.
 */
public class DateTimePickerFragment extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_date_time_picker, container, false);
		final DatePicker datePicker = (DatePicker) rootView.findViewById(R.id.date_time_picker_data);
		final TimePicker timePicker = (TimePicker) rootView.findViewById(R.id.date_time_picker_ora);
		// The 12/24-hour setting changes only what the picker displays; getCurrentHour still
		// returns 0-23.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		rootView.findViewById(R.id.date_time_picker_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// month is the zero-based Calendar.MONTH value
				((DateTimePickerCallback) getActivity()).onTimeSet(datePicker.getYear(), datePicker.getMonth(),
						datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				// Dismissed only after the callback returns, so the host has the values before the
				// dialog closes.
				dismiss();
			}
		});
		return rootView;
	}

	/**
	 * hourOfDay is 0-23 whatever the picker showed: 9:30 PM picked in the third month arrives as
	 * month 2, hourOfDay 21, minute 30.
	 */
	public interface DateTimePickerCallback {
		void onTimeSet(int year, int month, int dayOfMonth, int hourOfDay, int minute);
	}
}
