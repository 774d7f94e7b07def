/*
 * Holds a present sprite that moves right two pixels per tick and reports itself done once it is
 * 235 pixels past the right edge.
 */
package com.meldenor.xmas.santasworkshop;

import android.graphics.Bitmap;

public class Present {

	float x, start, end, y, startY;
	int maxWidth, maxHeight,  id, presentType;
	Bitmap bitmap;
int pace = 0;
boolean opened=false;
boolean touched=false;
	public Present(int id, int presentType, float x, float end, float y,  Bitmap bitmap,
			int maxWidth, int maxHeight) {
		this.id = id;
		this.presentType = presentType;
		this.bitmap = bitmap;
		this.x = x;
		this.end = end;
		this.y = y;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.startY=y;
	}

	void tick(int id) {

			x=x+2;
		
	}

	boolean isDone() {
		// With maxWidth 1080, the present is done once x exceeds 1315.
		if ( x > maxWidth + 235) {
			return true;
		}
		return false;
	}
}
