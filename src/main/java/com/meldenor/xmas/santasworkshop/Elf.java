package com.meldenor.xmas.santasworkshop;

import android.graphics.Bitmap;

/**
 * A walking sprite that moves horizontally by speed each tick. It is finished once it is well off
 * either screen edge.
 */
public class Elf {

	float x, start, end, y, startY;
	int speed, direction, maxWidth, maxHeight, currentStep;
	Bitmap bitmap;
int pace = 0;
	public Elf(float x, float end, float y, int speed, Bitmap b, int maxWidth,
			int maxHeight, int direction, int startStep) {
		this.bitmap = b;
		this.x = x;
		this.start = x;
		this.end = end;
		this.y = y;
		this.speed = speed;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.currentStep = startStep;
		this.startY=y;
		this.direction = direction;
	}

	/**
	 * The sprite moves every tick, but the frame index (0 to 3) only changes when pace is a
	 * multiple of 3. With pace 0 to 6, the frame changes at 0, 3 and 6.
	 */
	void tick(int id) {
		// advance the animation frame every third tick
if (pace%3==0){
		if (currentStep > 2) {
			currentStep = 0;
		} else {
			currentStep++;
		}
}
		if (start > end) {
			x = x - speed;
		} else {
			x = x + speed;
		}
pace++;

	}

	/**
	 * The margin on both sides, 450 pixels or the sprite's width where that is wider, lets the
	 * sprite start and leave fully off screen before it is removed.
	 */
	boolean isDone() {
		int margin = Math.max(450, bitmap.getWidth());
		if (x < -margin || x > maxWidth + margin) {
			return true;
		}
		return false;
	}
}
