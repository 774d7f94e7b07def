/*
 * Builds a dialog whose view is a vertical column: a row of two equal colour panels, then four 0
 * to 255 sliders for alpha, red, green and blue. Moving any slider rebuilds the ARGB colour from
 * all four and repaints the new panel, and getColor gives the caller that current result.
 */
package com.meldenor.xmas.santasworkshop;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

/**
 * Picks a colour with one slider each for alpha, red, green and blue, starting from the given
 * colour. The old colour panel stays as it was; the new one follows the sliders.
 */
public class ColorPickerDialog extends AlertDialog implements OnSeekBarChangeListener {

	/** Alpha, red, green and blue, in that order. */
	private final SeekBar[] mBars = new SeekBar[4];
	private final View mNewColor;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		LinearLayout picker = new LinearLayout(context);
		picker.setOrientation(LinearLayout.VERTICAL);
		picker.setId(R.id.color_picker_view);

		LinearLayout panels = new LinearLayout(context);
		View oldColor = new View(context);
		oldColor.setId(R.id.old_color_panel);
		oldColor.setBackgroundColor(initialColor);
		mNewColor = new View(context);
		mNewColor.setId(R.id.new_color_panel);
		mNewColor.setBackgroundColor(initialColor);
		// Converts 48 density-independent pixels to pixels, e.g. 96 at a density of 2; both panels
		// get width 0 and weight 1, so they split the row in half.
		int panelHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
		panels.addView(oldColor, new LinearLayout.LayoutParams(0, panelHeight, 1));
		panels.addView(mNewColor, new LinearLayout.LayoutParams(0, panelHeight, 1));
		picker.addView(panels);

		int[] parts = { Color.alpha(initialColor), Color.red(initialColor),
				Color.green(initialColor), Color.blue(initialColor) };
		for (int i = 0; i < mBars.length; i++) {
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			// The progress is set before the listener is attached, so filling the bars does not
			// call onProgressChanged. For example, alpha 0x80, red 0xFF, green 0x10 and blue 0xFF
			// later make getColor return 0x80FF10FF.
			mBars[i].setProgress(parts[i]);
			mBars[i].setOnSeekBarChangeListener(this);
			picker.addView(mBars[i]);
		}
		// Alpha is hidden by default, so a caller that wants it must call
		// setAlphaSliderVisible(true) after construction.
		setAlphaSliderVisible(false);
		setView(picker);
	}

	public void setAlphaSliderVisible(boolean visible) {
		mBars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public int getColor() {
		return Color.argb(mBars[0].getProgress(), mBars[1].getProgress(),
				mBars[2].getProgress(), mBars[3].getProgress());
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mNewColor.setBackgroundColor(getColor());
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
