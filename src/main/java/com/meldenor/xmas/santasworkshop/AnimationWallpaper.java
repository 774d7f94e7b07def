package com.meldenor.xmas.santasworkshop;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper service whose engines animate themselves: while visible, an engine runs
 * iteration() again and again on its handler, drawing a frame each time.
 */
public abstract class AnimationWallpaper extends WallpaperService {

	/**
	 * Runs the animation loop. At most one iteration is pending at a time; the pause between two
	 * comes from the iterationSpeed preference, in frames per second.
	 */
	protected abstract class AnimationEngine extends Engine implements
			OnSharedPreferenceChangeListener {

		private final Handler mHandler = new Handler();
		private final Runnable mIteration = new Runnable() {
			public void run() {
				iteration();
			}
		};
		private boolean mVisible;

		/** The "settings" file that Settings writes. */
		protected SharedPreferences config;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			config = getSharedPreferences("settings", MODE_PRIVATE);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			stop();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				mVisible = true;
				iteration();
			} else {
				stop();
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			stop();
		}

		private void stop() {
			mVisible = false;
			mHandler.removeCallbacks(mIteration);
		}

		/**
		 * Draws the frame and, while visible, schedules the next iteration; the default speed is
		 * the one Settings shows.
		 */
		protected void iteration() {
			drawFrame();
			mHandler.removeCallbacks(mIteration);
			if (mVisible) {
				mHandler.postDelayed(mIteration, 1000 / config.getInt("iterationSpeed", 25));
			}
		}

		protected abstract void drawFrame();
	}
}
