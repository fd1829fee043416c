package de.galvaza.android.Activity;

import java.util.Calendar;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Time of day for the daily download (pref "downloadtime"): stored as a long in milliseconds,
 * read back like BatchStarter does (Calendar.setTimeInMillis, HOUR_OF_DAY and MINUTE).
 */
public class TimePreference extends DialogPreference {

	/** 06:00, the default that PageOptions stores */
	private long time = 21600000L;
	private TimePicker picker = null;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return picker;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		picker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(c.get(Calendar.MINUTE));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// only hour and minute count; the date is today's
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
			c.set(Calendar.MINUTE, picker.getCurrentMinute());
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			if (callChangeListener(c.getTimeInMillis())) {
				time = c.getTimeInMillis();
				persistLong(time);
				setSummary();
			}
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		time = getPersistedLong(time);
		setSummary();
	}

	private void setSummary() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		setSummary(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
	}
}
