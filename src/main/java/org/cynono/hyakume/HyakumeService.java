/*
 * Draws a live wallpaper of many tilted oval eyes whose irises drift at random and follow a finger
 * drag. The service owns all shared state: a pre-rendered base bitmap holding the background and
 * eye whites, the eye array, and the indices of eyes tracking the finger. Every engine only copies
 * that bitmap and paints the irises on top. A Timer task nudges a few irises every tick and asks
 * the main-thread handler for a redraw, while drag moves steer up to three eyes near the drag
 * origin. The touch array also serves as the lock for eye geometry and touch state shared between
 * the timer thread and the UI thread.
 */
package org.cynono.hyakume;

import android.annotation.SuppressLint;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 百目壁紙のWallpaper Service本体
 * 
 */
public final class HyakumeService extends WallpaperService {
	private static final String COPYRIGHT =
			"百目壁紙, Copyright (C) 2012 Example Author";

	/**
	 * Period in milliseconds of the random iris movement task.
	 */
	private static final long UPD_INT = 200L;

	private static final int WATCH_DIST = 50;

	// 一定間隔ごとに動かす目の数は 目数/RATIO_RANDOM (最低1)
	private static final int RATIO_RANDOM = 25;

	/**
	 * Per-eye geometry: rx and ry are the semi-axes (ry never below rx). iris_x and iris_y_norm
	 * are the iris offset in the unrotated frame with the vertical squeezed into a circle, and
	 * iris_y maps it back by oblateness.
	 */
	private class eye {
		float x;
		float y;
		float rx;
		float ry;
		float degrees;
		float oblateness;
		float iris_x;
		float iris_y;
		float iris_y_norm;
		float iris_r;
		float bounds;
		float bounds_2;
	}

	private ScreenConfig scr_conf = null;
	private SharedPreferences prefs;
	private Params params;
	private prefs_OnSharedPreferenceChangeListener prefs_listener;
	private ArrayList<HyakumeEngine> engines = new ArrayList<HyakumeEngine>();
	private eye[] eyes;
	private Paint iris_paint;
	private battery_BroadcastReceiver battery_receiver = null;
	private draw_Handler draw_handler;
	private Timer random_timer = null;
	private boolean enabled = false;
	private boolean bt_low = false;
	/**
	 * Indices of eyes following the finger, -1 when unused; slots are filled from the highest used
	 * index down to 0, so scanning from 0 can stop at the first -1.
	 */
	private int[] touch = new int[3];
	/**
	 * Drag origin; -10000 is far enough that the next move always triggers a reselection.
	 */
	private float org_x, org_y;
	private float watch_dist_2;
	private Bitmap base;
	/**
	 * Scratch matrix and point shared by touch handling and drawing, both on the main thread.
	 */
	private Matrix mtx = new Matrix();
	private float[] pts = new float[2];
	/**
	 * Marks eyes already picked in the current timer tick.
	 */
	private boolean[] flag;
	private int n_random;


	@Override
	public void onCreate() {
		super.onCreate();

		// Params must be loaded first because init_eyes sizes its arrays from n_eyes and
		// scr_conf_work places and paints the eyes.
		prefs = this.getSharedPreferences("settings", MODE_PRIVATE);
		params = new Params();
		Params.get_params(prefs, params);
		prefs_listener = new prefs_OnSharedPreferenceChangeListener();

		init_eyes();
		iris_paint = new Paint();
		iris_paint.setAntiAlias(true);
		iris_paint.setStyle(Paint.Style.FILL);
		iris_paint.setColor(params.color[3]);
		scr_conf_work();

		// Runs the battery branch of the listener once so the receiver is set up before live
		// preference changes are observed.
		prefs_listener.onSharedPreferenceChanged(null, "battery");
		// Created here so its messages are handled on the main thread.
		draw_handler = new draw_Handler();
		prefs.registerOnSharedPreferenceChangeListener(prefs_listener);
	}

	@Override
	public void onDestroy() {
		if(random_timer != null) random_timer.cancel();
		draw_handler.removeMessages(0);
		prefs.unregisterOnSharedPreferenceChangeListener(prefs_listener);
		if(battery_receiver != null)
			unregisterReceiver(battery_receiver);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		scr_conf_work();
	}

	@Override
	public Engine onCreateEngine() {
		return new HyakumeEngine();
	}

	/**
	 * Keeps the layout across a rotation: with the same density and width and height swapped
	 * (480x800 to 800x480), each eye's x and y are exchanged. Any other change re-places the eyes
	 * at random. On the first call the old values are 0, so the bitmap is always created.
	 */
	private void scr_conf_work() {
		int old_width = 0, old_height = 0;
		float old_density = 0;

		if(scr_conf != null) {
			old_width = scr_conf.width;
			old_height = scr_conf.height;
			old_density = scr_conf.density;
		}

		synchronized(touch) {
			scr_conf = ScreenConfig.get_scr_conf(this);
			if((scr_conf.width != old_width) ||
					(scr_conf.height != old_height))
				base = Bitmap.createBitmap(
						scr_conf.width, scr_conf.height,
						Bitmap.Config.ARGB_8888);
			base.setDensity(scr_conf.densityDpi);
			if((scr_conf.density == old_density) &&
					(scr_conf.width == old_height) &&
					(scr_conf.height == old_width))
				for(eye o : eyes) {
					float f = o.x;
					o.x = o.y;
					o.y = f;
				}
			else
				place_eyes();
			touch[2] = touch[1] = touch[0] = -1;
			org_y = org_x = -10000;
			draw_base();
			watch_dist_2 = WATCH_DIST * WATCH_DIST * scr_conf.density * scr_conf.density;
		}
	}

	/**
	 * n_random is the number of eyes the timer moves per tick, for example 100 eyes give 4 and 10
	 * eyes give 1.
	 */
	private void init_eyes() {
		eyes = new eye[params.n_eyes];
		flag = new boolean[params.n_eyes];
		if((n_random = params.n_eyes / RATIO_RANDOM) == 0)
			n_random = 1;
		for(int i = 0; i < params.n_eyes; ++i)
			eyes[i] = new eye();
	}

	private void place_eyes() {
		// Portrait layout uses roughly square cells in nx columns. For 30 eyes on 480x800,
		// sqrt(30*480/800)≈4.24 gives nx=5, w1=96, rows=(30+4)/5=6, h1≈133, r=19.2. Each column
		// then gets (ix+1)*30/5-sum = 6 eyes, and integer division spreads any remainder.
		if(scr_conf.width < scr_conf.height) {
			int nx = (int)FloatMath.ceil(FloatMath.sqrt(
					(float)(params.n_eyes * scr_conf.width) /
							scr_conf.height));
			float w1 = (float)scr_conf.width / nx;
			float h1 = (float)scr_conf.height / ((params.n_eyes + nx - 1) / nx);
			float size1 = (w1 < h1) ? w1 : h1;
			float r = size1 * 0.20f;
			float max_dr = size1 * 0.085f;
			int i_eye = 0, sum = 0;
			for(int ix = 0; ix < nx; ++ix) {
				float x = scr_conf.width * (ix + 0.5f) / nx;
				int ny = (ix + 1) * params.n_eyes / nx - sum;
				for(int iy = 0; iy < ny; ++iy) {
					eye o = eyes[i_eye];
					o.rx = (float)Math.random() * max_dr + r;
					o.ry = o.rx + (float)Math.random() * max_dr;
					// Jitter keeps the eye inside its cell: the offset range is 96% of the cell
					// minus the eye's full height.
					o.x = x + ((float)Math.random() - 0.5f) * (
							w1 * 0.96f - 2 * o.ry);
					o.y = scr_conf.height * (iy + 0.5f) / ny +
							((float)Math.random() - 0.5f) * (
									h1 * 0.96f - 2 * o.ry);
					++i_eye;
				}
				sum += ny;
			}
		}
		else {
			int ny = (int)FloatMath.ceil(FloatMath.sqrt(
					(float)(params.n_eyes * scr_conf.height) /
							scr_conf.width));
			float h1 = (float)scr_conf.height / ny;
			float w1 = (float)scr_conf.width / ((params.n_eyes + ny - 1) / ny);
			float size1 = (w1 < h1) ? w1 : h1;
			float r = size1 * 0.20f;
			float max_dr = size1 * 0.085f;
			int i_eye = 0, sum = 0;
			for(int iy = 0; iy < ny; ++iy) {
				float y = scr_conf.height * (iy + 0.5f) / ny;
				int nx = (iy + 1) * params.n_eyes / ny - sum;
				for(int ix = 0; ix < nx; ++ix) {
					eye o = eyes[i_eye];
					o.rx = (float)Math.random() * max_dr + r;
					o.ry = o.rx + (float)Math.random() * max_dr;
					o.y = y + ((float)Math.random() - 0.5f) * (
							h1 * 0.96f - 2 * o.ry);
					o.x = scr_conf.width * (ix + 0.5f) / nx +
							((float)Math.random() - 0.5f) * (
									w1 * 0.96f - 2 * o.ry);
					++i_eye;
				}
				sum += nx;
			}
		}
		// bounds = 0.9rx - 0.36rx = 0.54rx, for example rx=20 gives iris_r 7.2 and bounds 10.8.
		// Clamping in the squeezed frame and then multiplying y by oblateness makes the allowed
		// region an ellipse shaped like the eye.
		for(eye o : eyes) {
			o.degrees = (float)Math.random() * 180f;
			o.iris_y = o.iris_x = o.iris_y_norm = 0;
			o.iris_r = 0.36f * o.rx;
			o.bounds = 0.9f * o.rx - o.iris_r;
			o.bounds_2 = o.bounds * o.bounds;
			o.oblateness = o.ry / o.rx;
		}
	}

	/**
	 * Coalesces redraw requests so that at most one draw message is ever pending.
	 */
	private void post_draw() {
		if(!draw_handler.hasMessages(0)) draw_handler.sendEmptyMessage(0);
	}

	private class random_TimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread, so the lock keeps eyes and touch from being swapped out
			// mid-tick.
			synchronized(touch) {
				Arrays.fill(flag, false);
				int cnt = n_random;
				while(cnt > 0) {
					int i_eye;
					// Rejection sampling picks n_random distinct eyes; eyes tracking the finger
					// are skipped but still count toward the total.
					do i_eye = (int)(Math.random() * params.n_eyes);
					while(flag[i_eye]);
					flag[i_eye] = true;
					if((i_eye != touch[0]) && (i_eye != touch[1]) &&
							(i_eye != touch[2])) {
						eye o = eyes[i_eye];
						float dx = o.iris_x, dy = o.iris_y_norm;
						// Bit 0 chooses the sign of the x step and bit 1 the sign of the y step,
						// each step being one density unit.
						int dxy = (int)((float)Math.random() * 4);
						if((dxy & 1) == 0)
							dx -= scr_conf.density;
						else
							dx += scr_conf.density;
						if((dxy & 2) == 0)
							dy -= scr_conf.density;
						else
							dy += scr_conf.density;
						float w = dx * dx + dy * dy;
						// With density 2, an offset of (10,4) with bounds 10.8 and dxy=1 becomes
						// (12,2), whose length ≈12.17 is scaled by 0.888 to (10.65,1.78).
						if(w > o.bounds_2) {
							w = o.bounds / FloatMath.sqrt(w);
							dx *= w; dy *= w;
						}
						o.iris_x = dx;
						o.iris_y_norm = dy;
						o.iris_y = o.oblateness * dy;
					}
					--cnt;
				}
				post_draw();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private class draw_Handler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Invisible engines are skipped; they redraw when onVisibilityChanged reports them
			// visible.
			for(HyakumeEngine ho : engines)
				if(ho.isVisible()) ho.draw();
		}
	}

	/**
	 * The wallpaper is active when the battery is not low and at least one engine is visible.
	 * Touch events and the timer change only when this flag flips.
	 */
	void set_enabled() {
		boolean old_enabled = enabled;
		enabled = false;
		if(!bt_low)
			for(HyakumeEngine ho : engines)
				if(ho.isVisible()) {
					enabled = true;
					break;
				}
		if(enabled == old_enabled) return;
		for(HyakumeEngine ho : engines)
			ho.setTouchEventsEnabled(enabled);
		if(enabled) {
			random_timer = new Timer();
			random_timer.schedule(
					new random_TimerTask(), 0, UPD_INT);
		}
		else {
			random_timer.cancel();
			random_timer = null;
			synchronized(touch) {
				touch[2] = touch[1] = touch[0] = -1;
				org_y = org_x = -10000;
			}
		}
	}

	/**
	 * Renders the static layer: background, then each eye's sclera fill and a rim one density
	 * wide, rotated about its centre. save/restore keeps the rotations from piling up.
	 */
	private void draw_base() {
		Canvas canvas = new Canvas(base);

		canvas.drawColor(params.color[0]);

		Paint sclera_paint = new Paint();
		sclera_paint.setAntiAlias(true);
		sclera_paint.setStyle(Paint.Style.FILL);
		sclera_paint.setColor(params.color[2]);

		Paint rim_paint = new Paint();
		rim_paint.setAntiAlias(true);
		rim_paint.setStyle(Paint.Style.STROKE);
		rim_paint.setStrokeWidth(scr_conf.density);
		rim_paint.setColor(params.color[1]);

		for(eye o : eyes) {
			RectF e_rect = new RectF(o.x - o.rx, o.y - o.ry,
					o.x + o.rx, o.y + o.ry);
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.rotate(o.degrees, o.x, o.y);
			canvas.drawOval(e_rect, sclera_paint);
			canvas.drawOval(e_rect, rim_paint);
			canvas.restore();
		}

		// Pushes the new base to every engine, visible or not.
		for(HyakumeEngine ho : engines)
			ho.draw();
	}

	private class HyakumeEngine extends Engine {
		private SurfaceHolder surface_holder = null;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			engines.add(this);
			// The last engine's onDestroy cancels the timer but leaves enabled set, so the first
			// new engine restarts the timer.
			if((engines.size() == 1) && enabled) {
				random_timer = new Timer();
				random_timer.schedule(
						new random_TimerTask(), 0, UPD_INT);
			}
			WallpaperInfo wi = WallpaperManager.getInstance(
					HyakumeService.this).getWallpaperInfo();
			// The settings activity component stays enabled only while this package is the current
			// wallpaper.
			if((wi != null) && wi.getPackageName().equals(ACEnabled.PACKAGE))
				getPackageManager().setComponentEnabledSetting(new ComponentName(
								ACEnabled.PACKAGE,
								ACEnabled.PACKAGE + ".SettingsAC"),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
		}

		/**
		 * Mirrors onCreate: the timer stops when the last engine leaves, and the settings
		 * component is disabled once another wallpaper is current.
		 */
		@Override
		public void onDestroy() {
			if((engines.size() == 1) && enabled) {
				random_timer.cancel();
				random_timer = null;
			}
			engines.remove(this);
			WallpaperInfo wi = WallpaperManager.getInstance(
					HyakumeService.this).getWallpaperInfo();
			if((wi == null) || !wi.getPackageName().equals(ACEnabled.PACKAGE))
				getPackageManager().setComponentEnabledSetting(new ComponentName(
								ACEnabled.PACKAGE,
								ACEnabled.PACKAGE + ".SettingsAC"),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if(visible) {
				// 2.1だけ表示されないバグ騙し
				if((Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1) && !enabled) {
					setTouchEventsEnabled(true);
					draw();
					setTouchEventsEnabled(false);
				}
				else
					draw();
			}
			// Runs after the draw so the first visible frame appears before the timer starts.
			set_enabled();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			surface_holder = holder;
			draw();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// A null holder turns draw into a no-op until a new surface exists.
			surface_holder = null;
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder,
									 int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			draw();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			float dx, dy;

			if(!enabled) return;
			switch(event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_MOVE:
					float x = event.getX();
					float y = event.getY();
					dx = x - org_x;
					dy = y - org_y;
					// Reselects followers only after a long enough move. A random 0 to 3 eyes
					// nearest the new origin are chosen, and 0 leaves every eye idle until the
					// next reselection.
					if((dx * dx + dy * dy) > watch_dist_2) {
						synchronized(touch) {
							touch[2] = touch[1] = touch[0] = -1;
							org_x = x; org_y = y;
							int n = (int)(Math.random() * 4);
							if(n != 0)
								while(n > 0) {
									float best = Float.POSITIVE_INFINITY;
									int best_ix = 0;
									for(int i = 0; i < params.n_eyes; ++i) {
										if((i == touch[2]) ||
												(i == touch[1]))
											continue;
										dx = org_x - eyes[i].x;
										dy = org_y - eyes[i].y;
										float w = dx * dx + dy * dy;
										if(w < best) {
											best = w; best_ix = i;
										}
									}
									touch[--n] = best_ix;
								}
						}
					}
					if(touch[0] >= 0) {
						for(int i_eye : touch) {
							if(i_eye < 0) break;
							eye o = eyes[i_eye];
							// Rotates the finger into the eye's frame and divides by oblateness.
							// For an untilted eye at (100,100) with oblateness 1.2 and bounds
							// 10.8, a finger at (130,112) gives (30,10), which is clamped by
							// 0.3415 to (10.25,3.42), so iris_y=4.10.
							mtx.setRotate(-o.degrees, o.x, o.y);
							pts[0] = x; pts[1] = y;
							mtx.mapPoints(pts);
							dx = pts[0] - o.x;
							dy = (pts[1] - o.y) / o.oblateness;
							float w = dx * dx + dy * dy;
							if(w > o.bounds_2) {
								w = o.bounds / FloatMath.sqrt(w);
								dx *= w; dy *= w;
							}
							o.iris_x = dx;
							o.iris_y_norm = dy;
							o.iris_y = o.oblateness * dy;
						}
						post_draw();
					}
					break;
				// Releasing resets the origin sentinel so the next drag picks fresh eyes.
				case MotionEvent.ACTION_UP:
					synchronized(touch) {
						touch[2] = touch[1] = touch[0] = -1;
						org_y = org_x = -10000;
					}
					break;
			}
		}

		void draw() {
			if(surface_holder != null) {
				Canvas canvas = surface_holder.lockCanvas();
				// lockCanvas can return null; the finally block posts the canvas even if drawing
				// throws.
				if(canvas != null)
					try {
						canvas.drawBitmap(base, 0, 0, null);
						for(eye o : eyes) {
							// Rotates the iris offset about the eye centre by the eye's tilt,
							// matching the rotation used for the sclera in draw_base.
							mtx.setRotate(o.degrees, o.x, o.y);
							pts[0] = o.x + o.iris_x;
							pts[1] = o.y + o.iris_y;
							mtx.mapPoints(pts);
							canvas.drawCircle(pts[0], pts[1],
									o.iris_r, iris_paint);
						}
					}
					finally {
						surface_holder.unlockCanvasAndPost(canvas);
					}
			}
		}
	}

	private class battery_BroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			// Missing extras fall back to -1 and 0 and are ignored. The battery is low when its
			// percentage is at or below params.level, for example level 15 of 100 with a threshold
			// of 15 gives 1500 ≤ 1500.
			if((level >= 0) && (scale > 0)) {
				boolean old_bt_low = bt_low;
				try {
					bt_low = ((level * 100) <= (params.level * scale));
				}
				catch(Exception e) {
					return;
				}
				if(bt_low != old_bt_low) set_enabled();
			}
		}
	}

	private class prefs_OnSharedPreferenceChangeListener
			implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			// Rebuilding the eye arrays happens under the lock because the timer and touch code
			// index into them.
			if(key.equals("n_eyes")) {
				synchronized(touch) {
					Params.get_params_n_eyes(prefs, params);
					init_eyes();
					place_eyes();
					touch[2] = touch[1] = touch[0] = -1;
					org_y = org_x = -10000;
				}
				draw_base();
			}
			else if(key.matches("color_[012]")) {
				// charAt(6) is the digit after "color_": 0 is the background, 1 the rim and 2 the
				// sclera, all of which live in the base bitmap.
				switch(key.charAt(6)) {
					case '0':
						Params.get_params_color_back(prefs, params);
						break;
					case '1':
						Params.get_params_color_rim(prefs, params);
						break;
					default:
						Params.get_params_color_sclera(prefs, params);
						break;
				}
				draw_base();
			}
			else if(key.equals("color_3")) {
				// The iris is drawn live each frame, so only the paint changes and the base stays
				// as it is.
				Params.get_params_color_iris(prefs, params);
				iris_paint.setColor(params.color[3]);
				for(HyakumeEngine ho : engines) ho.draw();
			}
			else if(key.equals("battery")) {
				Params.get_params_battery(prefs, params);
				if(params.battery) {
					IntentFilter filter = new IntentFilter(
							Intent.ACTION_BATTERY_CHANGED);
					if(battery_receiver == null) {
						battery_receiver = new battery_BroadcastReceiver();
						registerReceiver(battery_receiver, filter);
					}
					else
						battery_receiver.onReceive(
								null, registerReceiver(null, filter));
				}
				else {
					if(battery_receiver != null) {
						unregisterReceiver(battery_receiver);
						battery_receiver = null;
					}
					// With monitoring off, a leftover low state is cleared so the wallpaper can
					// become active again.
					if(bt_low) {
						bt_low = false;
						set_enabled();
					}
				}
			}
		}
	}
}
