/*
 * Holds a cog sprite's position and bitmap; each tick cycles its animation frame through 0, 1, 2,
 * 3.
 */
package com.meldenor.xmas.santasworkshop;

import android.graphics.Bitmap;

public class Cog {
	float x, y;
	int currentStep = 0;

	Bitmap bitmap;

	public Cog(float x, float y, Bitmap b) {
		this.bitmap = b;
		this.x = x;
		this.y = y;
	}

	void tick(int id) {
		if (currentStep > 2) {
			currentStep = 0;
		} else {
			currentStep++;
		}
	}
}
