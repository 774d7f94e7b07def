/*
 * Keeps an int between a minimum and a maximum read from the android namespace attributes. It
 * shows the value on a seek bar whose progress is offset by the minimum, and writes every change
 * straight to the preference store.
 */
package com.meldenor.xmas.santasworkshop;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

/**
 * A preference that stores an int, chosen on a seek bar from android:min to android:max.
 */
public class SeekBarPreference extends Preference implements OnSeekBarChangeListener {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final int mMin;
	private final int mMax;
	private int mValue;
	private TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMin = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		setLayoutResource(R.layout.seek_bar_preference);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Without a persisted value, the XML default is used, or mMin if there is none; persisting
		// it at once means the store holds a value before the bar is ever moved.
		mValue = restorePersistedValue ? getPersistedInt(mMin) : (Integer) defaultValue;
		persistInt(mValue);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((TextView) view.findViewById(R.id.seekBarPrefTitle)).setText(getTitle());
		((TextView) view.findViewById(R.id.seekBarPrefSummary)).setText(getSummary());
		mValueText = (TextView) view.findViewById(R.id.seekBarPrefValue);
		mValueText.setText(String.valueOf(mValue));
		SeekBar bar = (SeekBar) view.findViewById(R.id.seekBarPrefBar);
		// The listener is detached while setMax and setProgress run, so rebinding does not fire
		// onProgressChanged and persist an in-between progress.
		bar.setOnSeekBarChangeListener(null);
		// The bar counts from 0: with min 10 and max 100 it runs from 0 to 90, and a value of 30
		// sits at progress 20.
		bar.setMax(mMax - mMin);
		bar.setProgress(mValue - mMin);
		bar.setOnSeekBarChangeListener(this);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mValue = progress + mMin;
		mValueText.setText(String.valueOf(mValue));
		persistInt(mValue);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
