/*
 * Runs an animated Christmas workshop live wallpaper with layered scenery, moving elves and
 * presents, tap sounds and a countdown. The service's onCreate reads the unlock preference into
 * mPro, then loadResources measures the display and sizes every sprite from its height, and then
 * three sound pools are filled from numbered raw resources. The BokehEngine spawns and advances
 * elves and presents in iteration(), draws back to front in draw(), and hit-tests taps against
 * present bounds in onCommand. Both classes share the outer fields: display size, orientation,
 * sprite lists, scroll offsets are local but sprite sizes and mPro are shared.
 */
package com.meldenor.xmas.santasworkshop;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class BokehRainbowWallpaper extends AnimationWallpaper {
	
	public boolean mTap;
	public boolean mDrop;
	/**
	 * Each pool is paired with a map from a zero-based position in the matching sound list to the
	 * sample id that load returned, so callers pass a list index, not a resource id.
	 */
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	private SoundPool soundPoolXmas;
	private HashMap<Integer, Integer> soundPoolMapXmas;
	private SoundPool soundPoolExcite;
	private HashMap<Integer, Integer> soundPoolMapExcite;
	
	boolean prefsLoaded = false;
	/**
	 * Parallel lists: the same index holds one elf frame in both, the right list holding a
	 * horizontally mirrored copy, so an elf's currentStep picks the same frame whichever way it
	 * faces.
	 */
	List<Bitmap> leftElfList = new ArrayList<Bitmap>();
	List<Bitmap> rightElfList = new ArrayList<Bitmap>();
	/**
	 * presentList holds closed present images and oPresentList the opened images swapped into a
	 * present when it is tapped.
	 */
	List<Bitmap> presentList = new ArrayList<Bitmap>();
	List<Bitmap> oPresentList = new ArrayList<Bitmap>();
	/**
	 * Raw resource ids found by probing numbered names; their order fixes the index each sound is
	 * played by.
	 */
	List<Integer> soundList = new ArrayList<Integer>();
	List<Integer> soundListXmas = new ArrayList<Integer>();
	List<Integer> soundListExcite = new ArrayList<Integer>();
	
	GradientDrawable gradient;
	Bitmap mBelt;
	Bitmap mBuyMe;
	
	float rearParallax = 0.5f;
	/**
	 * Next Present id; createRandomPresent advances it and wraps it to 0 at 400, so ids run
	 * 0..399.
	 */
	int id = 0;
	
	int circleMode;
	int height;
	/**
	 * Scratch bitmap shared by loadResources and draw for each freshly decoded image before a
	 * scaled copy is kept.
	 */
	Bitmap tmpFrame;
	Bitmap theBack;
	Bitmap theFront;
	Bitmap landBack;
	Bitmap landFront;
	/**
	 * totalHeight, screenSized and theScaler scale a scenery image so its height matches the
	 * display height, keeping the aspect ratio.
	 */
	float totalHeight;
	int screenSized;
	float scaleWidth;
	float scaleHeight;
	float theScaler;
	int portWidth;
	int portHeight;
	/**
	 * Display size captured by checkOrientation; sprite sizes, belt and text positions are all
	 * fractions of newHeight.
	 */
	int newWidth;
	int newHeight;
	/**
	 * Side of the square sprites; the last value loadResources writes is 16% of newHeight (e.g.
	 * 800 px gives 128), which is also the tap hit box and the presents' spawn margin.
	 */
	int adjustedDimHeight;
	/**
	 * Belt thickness, 3% of newHeight, e.g. 800 px gives 24.
	 */
	int adjustedBeltHeight;
	int mOrientation;
	/**
	 * Flags set while a tap is hit-tested and cleared only when a sound is actually played, so in
	 * silent or vibrate mode they stay set until a later tap in normal ringer mode.
	 */
	boolean playOpenSound = false;
	boolean playXmasSound = false;
	boolean loadBack = true;
	/**
	 * Gates elves, opening presents, all sounds and the countdown, and hides the buyme overlay
	 * when true.
	 */
	boolean mPro = false;
	
	Display display;
	
	/**
	 * Streams opened by loadBackground and loadForeground and decoded lazily in draw, only when
	 * the cached index differs from the chosen one.
	 */
	InputStream is;
	InputStream backIs;
	InputStream frontIs;
	InputStream landFrontIs;
	InputStream landBackIs;
	
	Calendar target;
	Calendar rightNow;
	
	/**
	 * Order matters: mPro first, then loadResources (which measures the display), then each sound
	 * list must be filled before its pool is built, since the init methods load exactly the ids
	 * found.
	 */
	@Override
	public void onCreate() {
		
		// check kemopetrol
		SharedPreferences sPrefs = this.getSharedPreferences("settings", MODE_PRIVATE);
		final String mUnlock = sPrefs.getString("kemopetrol", "");
		// Only a stored value equal to this literal sets mPro; an absent preference yields the
		// empty default and leaves it false.
		if (mUnlock.equals("sauna")) {
			mPro = true;
		}
		
		loadResources();
		prefsLoaded = true;
		
		// populate sound list
		int soundnum = 1;
		int soundID;
		// Probes paper1, paper2 and so on until getIdentifier returns 0; with paper1..paper3
		// present the list gets three ids and the loop stops at paper4.
		do {
			soundID = getResources().getIdentifier("com.meldenor.xmas.santasworkshop:raw/paper"+soundnum, null, null);
			if (soundID != 0) {
				soundList.add(soundID);
			}
			soundnum++;
		} while(soundID != 0);
		initSounds();
		
		// populate excite sound list
		int soundnumExcite = 1;
		int soundIDExcite;
		do {
			soundIDExcite = getResources().getIdentifier("com.meldenor.xmas.santasworkshop:raw/hohoho"+soundnumExcite, null, null);
			if (soundIDExcite != 0) {
				soundListExcite.add(soundIDExcite);
			}
			soundnumExcite++;
		} while(soundIDExcite != 0);
		initExciteSounds();
				
		// populate xmas sound list
		int soundnumXmas = 1;
		int soundIDXmas;
		do {
			soundIDXmas = getResources().getIdentifier("com.meldenor.xmas.santasworkshop:raw/merryxmas"+soundnumXmas, null, null);
			if (soundIDXmas != 0) {
				soundListXmas.add(soundIDXmas);
			}
			soundnumXmas++;
		} while(soundIDXmas != 0);
		initXmasSounds();
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        // Densities other than high, medium and low fall into the default and get the medium
        // values.
        switch(metrics.densityDpi){
        case DisplayMetrics.DENSITY_HIGH:
            statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
            mDensity = 3;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
            mDensity = 2;
            break;
        case DisplayMetrics.DENSITY_LOW:
            statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
            mDensity = 1;
            break;
        default:
        	statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
            mDensity = 2;
            break;
        }
	}
	
	public void initSounds(){
		// Up to 10 simultaneous streams on the music stream; key i is the position in soundList.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<Integer, Integer>();
        for (int i=0; i<soundList.size(); i++) {
            soundPoolMap.put(i, soundPool.load(this, soundList.get(i), 1));
        }
	}
	/**
	 * The index must be within 0..soundList.size()-1; callers choose it with nextInt(size), which
	 * itself requires a non-empty list.
	 */
	public void playSound(int sound){
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Both channels use the current music stream volume as read from AudioManager, with
		// priority 1, no loop and normal rate.
		soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
	}
	
	public void initExciteSounds(){
		soundPoolExcite = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        soundPoolMapExcite = new HashMap<Integer, Integer>();
        for (int i=0; i<soundListExcite.size(); i++) {
            soundPoolMapExcite.put(i, soundPoolExcite.load(this, soundListExcite.get(i), 1));
        }
	}
	public void playExciteSound(int sound){
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

		soundPoolExcite.play(soundPoolMapExcite.get(sound), streamVolume, streamVolume, 1, 0, 1f);
	}
	
	public void initXmasSounds(){
		soundPoolXmas = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        soundPoolMapXmas = new HashMap<Integer, Integer>();
        for (int i=0; i<soundListXmas.size(); i++) {
            soundPoolMapXmas.put(i, soundPoolXmas.load(this, soundListXmas.get(i), 1));
        }
	}
	public void playXmasSound(int sound){
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

		soundPoolXmas.play(soundPoolMapXmas.get(sound), streamVolume, streamVolume, 1, 0, 1f);
	}

	@Override
	public Engine onCreateEngine() {
		
		return new BokehEngine();
	}
	
	/**
	 * Returns the display height in pixels, which draw uses as the target height when scaling
	 * scenery.
	 */
	int initFrameParams() {
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		
		return display.getHeight();
	}
	
	/**
	 * checkOrientation must run first because every sprite size below is derived from newHeight.
	 */
	private void loadResources() {
		checkOrientation();
		// The sprites below are sized for this orientation; onSurfaceChanged reloads on a change.
		lastOrientation = mOrientation;
		
		// BACKGROUND
		loadBackground();
		
		// FOREGROUND
		loadForeground();
		
		// MIRROR FOR RIGHT-FACING ELFS
		Matrix mirror = new Matrix();
		// A scale of -1 on x mirrors horizontally, producing the opposite-facing elf frames.
		mirror.setScale(-1, 1);
		
		// ELFS
		int imgnum = 1;
		int resID;
		// Same probe-until-zero pattern as the sounds; each elf frame becomes two square bitmaps,
		// one original and one mirrored.
		do {
			resID = getResources().getIdentifier("com.meldenor.xmas.santasworkshop:drawable/elf"+imgnum, null, null);
			if (resID != 0) {
				InputStream is = getResources().openRawResource(resID);
				tmpFrame = BitmapFactory.decodeStream(is);
				portWidth = tmpFrame.getWidth();
				portHeight = tmpFrame.getHeight();
				// Elves are half the display height square, e.g. 800 px gives 400 x 400,
				// regardless of the source image's shape.
				adjustedDimHeight = (int)(newHeight*.5);
				Bitmap leftSide = Bitmap.createScaledBitmap(tmpFrame, adjustedDimHeight, adjustedDimHeight, true);
				leftElfList.add(leftSide);
				Bitmap rSrc = Bitmap.createBitmap(tmpFrame, 0, 0, portWidth, portHeight, mirror, true);
				Bitmap rightSide = Bitmap.createScaledBitmap(rSrc, adjustedDimHeight, adjustedDimHeight, true);
				rightElfList.add(rightSide);
			}
			// The decoded original is released once the scaled copies are kept.
			tmpFrame.recycle();
			imgnum++;
		} while (resID != 0);
		
		// PRESENT
		imgnum = 1;
		do {
			resID = getResources().getIdentifier("com.meldenor.xmas.santasworkshop:drawable/present"+imgnum, null, null);
			if (resID != 0) {
				InputStream is = getResources().openRawResource(resID);
				tmpFrame = BitmapFactory.decodeStream(is);
				portWidth = tmpFrame.getWidth();
				portHeight = tmpFrame.getHeight();
				// Presents are 16% of the display height square; unlike the others they are scaled
				// without filtering.
				adjustedDimHeight = (int)(newHeight*.16);
				Bitmap present = Bitmap.createScaledBitmap(tmpFrame, adjustedDimHeight, adjustedDimHeight, false);
				presentList.add(present);
			}
			tmpFrame.recycle();
			imgnum++;
		} while (resID != 0);
		
		// OPEN PRESENT
		imgnum = 1;
		do {
			resID = getResources().getIdentifier("com.meldenor.xmas.santasworkshop:drawable/gift"+imgnum, null, null);
			if (resID != 0) {
				InputStream is = getResources().openRawResource(resID);
				tmpFrame = BitmapFactory.decodeStream(is);
				portWidth = tmpFrame.getWidth();
				portHeight = tmpFrame.getHeight();
				adjustedDimHeight = (int)(newHeight*.16);
				Bitmap gift = Bitmap.createScaledBitmap(tmpFrame, adjustedDimHeight, adjustedDimHeight, true);
				oPresentList.add(gift);
			}
			tmpFrame.recycle();
			imgnum++;
		} while (resID != 0);
		
		// BUYME
		resID = getResources().getIdentifier("com.meldenor.xmas.santasworkshop:drawable/buyme", null, null);
		// buyme is scaled to the same square as a present so it exactly covers one when drawn at
		// the present's position.
		InputStream is = getResources().openRawResource(resID);
		tmpFrame = BitmapFactory.decodeStream(is);
		portWidth = tmpFrame.getWidth();
		portHeight = tmpFrame.getHeight();
		adjustedDimHeight = (int)(newHeight*.16);
		mBuyMe = Bitmap.createScaledBitmap(tmpFrame, adjustedDimHeight, adjustedDimHeight, true);
		tmpFrame.recycle();
		
		// BELT
		resID = getResources().getIdentifier("com.meldenor.xmas.santasworkshop:drawable/belt", null, null);
		is = getResources().openRawResource(resID);
		tmpFrame = BitmapFactory.decodeStream(is);
		portWidth = tmpFrame.getWidth();
		portHeight = tmpFrame.getHeight();
		adjustedBeltHeight = (int)(newHeight*.03);
		// The belt is stretched to 1024 px, or to the screen width where that is wider.
		mBelt = Bitmap.createScaledBitmap(tmpFrame, Math.max(1024, newWidth), adjustedBeltHeight, false);
		tmpFrame.recycle();
	}
	
	/**
	 * Rereads the display size on each call, so orientation and newWidth/newHeight track rotations
	 * when called from onSurfaceChanged.
	 */
	private void checkOrientation() {
		display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		newWidth = display.getWidth();
		newHeight = display.getHeight();
		
		Log.i("TURKEYS_ORIENTATION", "width=" + newWidth + ", height=" + newHeight);
		
		// 1 = landscape, 0 = portrait
		if (newWidth > newHeight) {
			mOrientation = 1;
		} else {
			mOrientation = 0;
		}
	}
	
	/**
	 * Sets the countdown target to 25 December of the current year at midnight plus 1 ms; fields
	 * not set keep the current time's values.
	 */
	private void getTarget() {
    	// INIT countdown
		target = GregorianCalendar.getInstance();
		target.set(Calendar.MONTH, Calendar.DECEMBER);
		target.set(Calendar.DAY_OF_MONTH, 25);
		target.set(Calendar.HOUR_OF_DAY, 0);
		target.set(Calendar.MINUTE, 0);
		target.set(Calendar.SECOND, 0);
		target.set(Calendar.MILLISECOND, 1);
	}
	
	/**
	 * Clearing first drops every field, so the target becomes exactly 25 December of the year
	 * after rightNow, midnight plus 1 ms.
	 */
	private void addYear() {
    	// INIT countdown
    	// set target year to following year
		target.clear();
		target.set(Calendar.YEAR, rightNow.get(Calendar.YEAR)+1);
		target.set(Calendar.MONTH, Calendar.DECEMBER);
		target.set(Calendar.DAY_OF_MONTH, 25);
		target.set(Calendar.HOUR_OF_DAY, 0);
		target.set(Calendar.MINUTE, 0);
		target.set(Calendar.MILLISECOND, 1);
	}
	
	/**
	 * The preference string is parsed as an integer and appended to the resource name, e.g. "2"
	 * opens back2 and wideback2; a non-numeric value would throw NumberFormatException.
	 */
	private void loadBackground() {
		mBackground = Integer.parseInt(getSharedPreferences("settings",
				MODE_PRIVATE).getString("mBackground", "1"));
		// LAND
		landBackIs = getResources().openRawResource(
				getResources().getIdentifier(
						"com.meldenor.xmas.santasworkshop:drawable/wideback" + mBackground,
						null, null));
		// PORT
		backIs = getResources().openRawResource(
				getResources().getIdentifier(
						"com.meldenor.xmas.santasworkshop:drawable/back" + mBackground,
						null, null));
	}
	
	/**
	 * Same scheme as loadBackground, opening front and widefront streams numbered by the
	 * mForeground preference.
	 */
	private void loadForeground() {
		mForeground = Integer.parseInt(getSharedPreferences("settings",
				MODE_PRIVATE).getString("mForeground", "1"));
		// LAND
		landFrontIs = getResources().openRawResource(
				getResources().getIdentifier(
						"com.meldenor.xmas.santasworkshop:drawable/widefront" + mForeground,
						null, null));
		// PORT
		frontIs = getResources().openRawResource(
				getResources().getIdentifier(
						"com.meldenor.xmas.santasworkshop:drawable/front" + mForeground,
						null, null));
	}

	int mForeground;
	int mBackground;
	
	/**
	 * Owns the live sprites and per-surface state; sprite sizes and the display size come from the
	 * outer service.
	 */
	class BokehEngine extends AnimationEngine {
		
		int width;
		int height;
		int visibleWidth;
		int activeElfs = 0;
		int activePresents = 0;
		int activeCogs = 0;

		/**
		 * Both sets are locked on themselves wherever they are iterated or added to, since taps,
		 * drawing and ticking all touch them.
		 */
		Set<Elf> elfs = new HashSet<Elf>();
		Set<Present> presents = new HashSet<Present>();
		/**
		 * Counts iterations; spawn and gc timing are taken modulo this counter.
		 */
		int iterationCount = 0;
		/**
		 * Launcher scroll offsets in pixels, added to every sprite position and, for x, to the
		 * scenery.
		 */
		int offsetX;
		int offsetY;

		Paint mainPaint = new Paint();
		Paint countdownPaint = new Paint();
		Paint presentPaint = new Paint();
		Random randomizer;

		@Override
		public void onCreate(SurfaceHolder holder) {
			
			super.onCreate(holder);
			
			setTouchEventsEnabled(true);
			
			randomizer = new Random(System.currentTimeMillis());
			final SharedPreferences prefs = BokehRainbowWallpaper.this.getSharedPreferences("settings", MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			// Invoked once with a null key, which the override below passes over without reloading
			// anything.
			this.onSharedPreferenceChanged(prefs, null);

			countdownPaint.setAntiAlias(true);
			countdownPaint.setStrokeWidth(1);
			countdownPaint.setTextAlign(Paint.Align.CENTER);
            // The countdown text is drawn in this bundled asset font, centred on its x coordinate.
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/thanks.ttf");
			countdownPaint.setTypeface(font);

			presentPaint.setFilterBitmap(true);
			presentPaint.setAntiAlias(true);

			// target must exist before draw computes the countdown.
			getTarget();

		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			checkOrientation();
			// Sprites were placed and sized for the old dimensions, so a rotation clears them all
			// and loads the images again at the new height.
			if (lastOrientation != mOrientation) {
				killall();
				leftElfList.clear();
				rightElfList.clear();
				presentList.clear();
				oPresentList.clear();
				loadResources();
			}
			lastOrientation = mOrientation;
			this.width = width;
			this.height = height;
			visibleWidth = width;
			
			super.onSurfaceChanged(holder, format, width, height);
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			offsetX = xPixelOffset;
			offsetY = yPixelOffset;
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}
		
		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
				boolean resultRequested) {
			
			// Every present is tested; any present the tap misses sets playXmasSound, so with two
			// presents a tap on one still sets it from the other.
			if ("android.wallpaper.tap".equals(action)) {
				synchronized (presents) {
					for (Present present: presents) {
						Log.i("CURRENT POSITION", 
								"object:" + present.id + " has x currently at " + (present.x + offsetX) + " and y at " + (present.y + offsetY));

						// Hit box is the square of side adjustedDimHeight at the present's drawn
						// position; e.g. x 100, offsetX -50 and side 128 accept taps from 50 to
						// 178.
						if (x >= (present.x + offsetX) && (x <= present.x + offsetX + adjustedDimHeight)) {
							if (y >= (present.y + offsetY) && (y <= present.y + offsetY + adjustedDimHeight)) {
								Log.i("CURRENT POSITION", "you touched " + present.id + "!!!!!!!!!!!!");

								// A present opens only once: its bitmap is replaced by a random
								// opened image and it stays opened.
								if (!present.opened) {
									if (mPro) {
										if (config.getBoolean("mOpen", true)) {
											// play crumpling sound
											present.bitmap = oPresentList.get(randomizer.nextInt(oPresentList.size()));
											playOpenSound = true;
											present.opened = true;
										}
									}
								}
								// buy me!
								if (config.getBoolean("mNag", true)) {
									// nextInt(100) returns 0..99, so values 81..99 mark the
									// present touched, a 19 in 100 chance per tap.
									if (randomizer.nextInt(100) > 80) {
										present.touched = true;
									}
								}
								
							} else {
								playXmasSound = true;
							}
						} else {
							playXmasSound = true;
						}
					}
				}
				
				if (mPro) {
					if (config.getBoolean("mOpenSound", true)) {
						// Playing the opening sounds also clears playXmasSound, so a tap that
						// opens a present plays paper and hohoho sounds instead of a merry xmas
						// sound.
						if (playOpenSound) {
							AudioManager audioMode = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				        	switch (audioMode.getRingerMode()) {
				        	case AudioManager.RINGER_MODE_NORMAL:
				        		playSound(randomizer.nextInt(soundList.size()));
				        		playExciteSound(randomizer.nextInt(soundListExcite.size()));
								playOpenSound = false;
								playXmasSound = false;
				        		break;
				            case AudioManager.RINGER_MODE_SILENT:
				            	break;
				            case AudioManager.RINGER_MODE_VIBRATE:
				            	break;
				        	}
						}
					}
					if (config.getBoolean("mTap", true)) {
						if (playXmasSound) {
							AudioManager audioMode = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				        	switch (audioMode.getRingerMode()) {
				        	case AudioManager.RINGER_MODE_NORMAL:
				        		playXmasSound(randomizer.nextInt(soundListXmas.size()));
								playXmasSound = false;
				        		break;
				            case AudioManager.RINGER_MODE_SILENT:
				            	break;
				            case AudioManager.RINGER_MODE_VIBRATE:
				            	break;
				        	}
						}
					}
				}
				
			}
			
			if (mPro) {
				// An item dropped on the home screen plays a merry xmas sound when enabled and the
				// ringer is normal.
				if ("android.home.drop".equals(action)) {
					if (config.getBoolean("mDrop", true)) {
						AudioManager audioMode = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			        	switch (audioMode.getRingerMode()) {
			        	case AudioManager.RINGER_MODE_NORMAL:
			        		playXmasSound(randomizer.nextInt(soundListXmas.size()));
			        		break;
			            case AudioManager.RINGER_MODE_SILENT:
			            	break;
			            case AudioManager.RINGER_MODE_VIBRATE:
			            	break;
			        	}
					}
				}
			}
			
			return super.onCommand(action, x, y, z, extras,
					resultRequested);
		}

		@Override
		protected void drawFrame() {
			
			final SurfaceHolder holder = getSurfaceHolder();
			
			// The canvas is posted in finally only if it was locked, so an exception inside draw
			// still releases the surface.
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					draw(c);
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
		}

		/**
		 * Draws background, elfs, belt, presents, foreground and countdown.
		 */
		void draw(Canvas c) {
			// Layers are drawn back to front: scenery, elves, belt, presents, front scenery, then
			// countdown text.
			c.save();
			
			if (mOrientation == 0) {
				// PORT BACKGROUND
		    	if (currentPortraitBack != mBackground) {
		    		currentPortraitBack = mBackground;
					tmpFrame = BitmapFactory.decodeStream(backIs);
					totalHeight = tmpFrame.getHeight();
					screenSized = initFrameParams();
					theScaler = screenSized/totalHeight;
					theBack = Bitmap.createScaledBitmap(tmpFrame, 
							(int) (theScaler*tmpFrame.getWidth()), 
							(int) (theScaler*tmpFrame.getHeight()), 
							true);
		    	}
		    	
				// Scenery follows horizontal scrolling only and is always drawn at y 0.
				c.drawBitmap(theBack, offsetX, 0, mainPaint);
		    } else {
		    	// LANDSCAPE BACKGROUND
		    	if (currentLandscapeBack != mBackground) {
		    		currentLandscapeBack = mBackground;
					tmpFrame = BitmapFactory.decodeStream(landBackIs);
					totalHeight = tmpFrame.getHeight();
					screenSized = initFrameParams();
					theScaler = screenSized/totalHeight;
					landBack = Bitmap.createScaledBitmap(tmpFrame, 
							(int) (theScaler*tmpFrame.getWidth()), 
							(int) (theScaler*tmpFrame.getHeight()), 
							true);
		    	}
		    	
		    	c.drawBitmap(landBack, offsetX, 0, mainPaint);
		    }

			// things below the front
			if (mPro) {
				// Elves are drawn before the belt and foreground, so both can cover them.
				synchronized (elfs) {
					
					for (Elf elf : elfs) {
						if (config.getBoolean("mElf", true)) {
							if (elf.direction == 0) {
								// entering from the left
								c.drawBitmap(leftElfList.get(elf.currentStep), elf.x+offsetX, elf.y+offsetY, presentPaint);
							} else {
								// entering from the right
								c.drawBitmap(rightElfList.get(elf.currentStep), elf.x+offsetX, elf.y+offsetY, presentPaint);
							}
						}
					}
				}
			}
			
			if (mOrientation == 0) {
				// PORTRAIT
				c.drawBitmap(mBelt, 0, newHeight*.66f, presentPaint);
			} else {
				// LANDSCAPE
				c.drawBitmap(mBelt, 0, newHeight*.615f, presentPaint);
			}
			
			synchronized (presents) {
				
				for (Present present : presents) {
					if (config.getBoolean("mPresent", true)) {
						c.drawBitmap(present.bitmap, present.x+offsetX, present.y+offsetY, presentPaint);
						// The buyme overlay appears only for touched presents when mPro is false.
						if (!mPro) {
							if (present.touched) {
								c.drawBitmap(mBuyMe, present.x+offsetX, present.y+offsetY, presentPaint);
							}
						}
					}
				}
			}
		    
		    // The foreground is drawn over the presents so they appear to pass behind it.
		    if (mOrientation == 0) {
		    	// PORT FOREGROUND
		    	if (currentPortraitFront != mForeground) {
		    		currentPortraitFront = mForeground;
		    		tmpFrame = BitmapFactory.decodeStream(frontIs);
		    		totalHeight = tmpFrame.getHeight();
		    		screenSized = initFrameParams();
		    		theScaler = screenSized/totalHeight;
		    		theFront = Bitmap.createScaledBitmap(tmpFrame, 
		    				(int) (theScaler*tmpFrame.getWidth()), 
		    				(int) (theScaler*tmpFrame.getHeight()), 
		    				true);
		    	}
		    	
		    	c.drawBitmap(theFront, offsetX, 0, mainPaint);
		    } else {
		    	// LANDSCAPE FOREGROUND
		    	if (currentLandscapeFront != mForeground) {
		    		currentLandscapeFront = mForeground;
		    		tmpFrame = BitmapFactory.decodeStream(landFrontIs);
		    		totalHeight = tmpFrame.getHeight();
		    		screenSized = initFrameParams();
		    		theScaler = screenSized/totalHeight;
		    		landFront = Bitmap.createScaledBitmap(tmpFrame, 
		    				(int) (theScaler*tmpFrame.getWidth()), 
		    				(int) (theScaler*tmpFrame.getHeight()), 
		    				true);
		    	}
		    	
		    	c.drawBitmap(landFront, offsetX, 0, mainPaint);
		    }
			
			// COUNTDOWN
			if (mPro) {
				if (config.getBoolean("showCountdown", true)) {
					rightNow = GregorianCalendar.getInstance();
					// Moving now to midnight plus 1 ms, like the target, lets the difference
					// divide into whole days.
					rightNow.set(Calendar.HOUR_OF_DAY, 0);
					rightNow.set(Calendar.MINUTE, 0);
					rightNow.set(Calendar.SECOND, 0);
					rightNow.set(Calendar.MILLISECOND, 1);
					
					// Once the day passes, the target moves to the next year's 25 December.
					if (target.getTimeInMillis() < rightNow.getTimeInMillis()) {
						// reset target
						addYear();
					}
					
			        long timeDiff = target.getTimeInMillis() - rightNow.getTimeInMillis();
			        long iCorrection = timeDiff/1000;
			        // Rounded to whole days, so a daylight-saving hour in between changes nothing;
			        // e.g. on 20 December the difference is 5 x 86400 seconds, giving 5 days.
			        long days = Math.round(iCorrection / 86400.0);
					
					// Counts above 365 are reduced by 365, so 366 shows as 1.
					if (days > 365) {
						days = days - 365;
					}
			        
			        String mDate = "";
			        
			        // Exactly one day and zero days get their own wording; every other count uses
			        // the plural form.
			        if (days == 1) {
			        	mDate="1 day until Christmas!";
			        } else {
				        if (days == 0) {
				        	mDate = "Merry Christmas!";
				        } else {
				        	mDate = days + " days until Christmas!";
				        }
			        }
			        
			        countdownPaint.setTextSize(config.getInt("countdownFontSize", 30));
			        
		        	// Four black copies offset by one pixel diagonally form an outline, then the
		        	// coloured text, default opaque green, is drawn on top at the true centre.
		        	countdownPaint.setColor(Color.BLACK);
			        if (mOrientation == 0) {
			        	// PORT
			        	// top
				    	c.drawText(mDate, (newWidth/2) + 1, (newHeight*.16f)+1, countdownPaint);
				        c.drawText(mDate, (newWidth/2) + 1, (newHeight*.16f)-1, countdownPaint);
				        
				        // bottom
				        c.drawText(mDate, (newWidth/2) - 1, (newHeight*.16f)+1, countdownPaint);
				        c.drawText(mDate, (newWidth/2) - 1, (newHeight*.16f)-1, countdownPaint);
				        
				        countdownPaint.setColor(config.getInt("countColor", 0xFF21A600));
			        	c.drawText(mDate, (newWidth/2), (newHeight*.16f), countdownPaint);
			        } else {
			        	// LAND
			        	// top
		            	c.drawText(mDate, (newWidth/2) + 1, (newHeight*.15f)+1, countdownPaint);
		                c.drawText(mDate, (newWidth/2) + 1, (newHeight*.15f)-1, countdownPaint);
		                
		                // bottom
		                c.drawText(mDate, (newWidth/2) - 1, (newHeight*.15f)+1, countdownPaint);
		                c.drawText(mDate, (newWidth/2) - 1, (newHeight*.15f)-1, countdownPaint);
		                
		                countdownPaint.setColor(config.getInt("countColor", 0xFF21A600));
		                c.drawText(mDate, (newWidth/2), (newHeight*.15f), countdownPaint);
			        }
				}
			}

			
			c.restore();
		}

		/**
		 * Advances every sprite, removes finished ones and decrements the matching counter, then
		 * spawns new ones on a schedule.
		 */
		@Override
		protected void iteration() {
			synchronized (elfs) {
				// Elfs
				
				Iterator<Elf> particularElf = elfs.iterator();
				while (particularElf.hasNext()) {
					Elf elf = particularElf.next();
					elf.tick(circleMode);
					if (elf.isDone()) {
						particularElf.remove();
						activeElfs--;
					}
				}
				
				// An elf spawns when fewer than two are active and the counter is a multiple of
				// 80; otherwise gc runs at multiples of 200, e.g. at 400 a spawn takes precedence.
				if (activeElfs < 2 && iterationCount%80 == 0) {
					createRandomElf();
				} else if (iterationCount%200 == 0) {
					System.gc();
				}
			}
			synchronized (presents) {
				// Presents
				Iterator<Present> particularPresent = presents.iterator();
				while (particularPresent.hasNext()) {
					Present present = particularPresent.next();
					present.tick(circleMode);
					if (present.isDone()) {
						particularPresent.remove();
						activePresents--;
					}
				}
				
				// Up to four presents, one every 110 iterations; at iteration 0 both an elf and a
				// present spawn.
				if (activePresents < 4 && iterationCount%110 == 0) {
					createRandomPresent();
				} else if (iterationCount%200 == 0) {
					System.gc();
				}
			}
			
			iterationCount++;
			super.iteration();
		}
		
		protected void killall() {
			// removeAll of a set with itself empties it; the counters are reset to match.
			elfs.removeAll(elfs);
			presents.removeAll(presents);
			activeElfs = 0;
			activePresents = 0;
			System.gc();
		}
		
		void createRandomElf() {
			float start = 0, end = 0, y;
			
			// Speed is 9..12 because nextInt(4) returns 0..3.
			int speed = 12-randomizer.nextInt(4);
			
			int mCurrentStep = randomizer.nextInt(leftElfList.size());
			Bitmap bitmap = null;
			int direc = 0;
			int elfSize = leftElfList.get(0).getWidth();
			
			if (mOrientation == 0) {
				y = newHeight*.35f;
			} else {
				y = newHeight*.05f;
			}

			// Values 51..99 pick direction 0, a 49 in 100 chance; direction 0 starts just left of
			// 0 and ends past the surface width, drawn with the first list's frames.
			if (randomizer.nextInt(100) > 50) {
				// entering from the left
				direc = 0;
				// Elves start a full elf width off screen, so they walk in rather than appear.
				start = -1 * elfSize;
				end = width + elfSize;
				bitmap = leftElfList.get(0);
			} else {
				// entering from the right
				direc = 1;
				// Direction 1 starts an elf width beyond the display width plus the scroll distance
				// and ends at elfSize.
				start = newWidth + Math.abs(offsetX) + elfSize;
				end = elfSize;
				bitmap = rightElfList.get(0);
			}

			// The last bounds passed are the display size widened by the absolute scroll offsets.
			Elf elf = new Elf(start, end, y, speed, bitmap, newWidth + Math.abs(offsetX), newHeight + Math.abs(offsetY), direc, mCurrentStep);

			synchronized (elfs) {
				elfs.add(elf);
			}
			activeElfs++;
		}
		
		void createRandomPresent() {
			float start = 0, end = 0, y;
			
			if (mOrientation == 0) {
				// Presents ride at 51.4% of the display height in portrait and 35.3% in landscape,
				// above the belt line.
				y = newHeight*.514f;
			} else {
				y = newHeight*.353f;
			}
			
			// Presents start one pixel beyond a full sprite width left of 0 and end one pixel
			// beyond a sprite width past the surface width.
			start = -1 * adjustedDimHeight - 1;
			end = width + adjustedDimHeight + 1;
			Log.i("ADDING GIFT" ,"start=" + start + ", end=" + end);
			
			// The same random index chooses the present image and is passed into the Present as
			// its step.
			int mCurrentStep = randomizer.nextInt(presentList.size());
			Bitmap bitmap = presentList.get(mCurrentStep);
			
			
			Present present = new Present(id, mCurrentStep, start, end, y, bitmap, newWidth + Math.abs(offsetX), newHeight + Math.abs(offsetY));
			synchronized (presents) {
				presents.add(present);
			}
			activePresents++;
			id++;
			if (id == 400) {
				id = 0;
			}
		}
        
    	/**
    	 * Changing a scenery preference reopens its streams; draw redecodes only if the new number
    	 * differs from the cached one.
    	 */
    	@Override
    	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    		if (key != null) {
	    		if (key.equals("mBackground")) {
					// register changes
	    			loadBackground();
				} else if (key.equals("mForeground")) {
					// register changes
					loadForeground();
				} else if (key.equals("kemopetrol")) {
					// The unlock can only turn mPro on; no path here sets it back to false.
					if (config.getString("kemopetrol", "").equals("sauna")) {
						mPro = true;
					}
				}
	    	}
			
    	}
	}

	/**
	 * Status bar heights per density bucket, chosen in the service's onCreate.
	 */
	final private static int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	final private static int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	final private static int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	/**
	 * Number of the scenery image last decoded per orientation; they start at 0 while the
	 * preferences default to 1, so the first draw always decodes.
	 */
	int currentPortraitBack;
	int currentPortraitFront;
	int currentLandscapeBack;
	int currentLandscapeFront;
	/**
	 * Orientation the sprites were loaded for, or seen at the previous surface change; compared
	 * in onSurfaceChanged.
	 */
	int lastOrientation;
	int mDensity;
	int statusBarHeight;
}
