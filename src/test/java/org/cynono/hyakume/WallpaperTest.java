/*
 * Robolectric tests of HyakumeService's wallpaper engine, run through WallpaperHost, which draws
 * each frame into a Bitmap. start stores ten eyes, four distinct colours and a battery setting,
 * then attaches and shows one engine. The tests read the service's eyes, random_timer and touch
 * fields by reflection and check drawn pixels, iris movement, touch tracking, the battery cut-off,
 * live preference changes, rotation and the launcher entry. stop runs after each test and hides,
 * detaches and destroys what start made.
 */
package org.cynono.hyakume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import host.WallpaperHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	/**
	 * The four colours are fully distinct, so any sampled pixel tells which part of the picture
	 * drew it.
	 */
	private static final int BACK = 0xFF0000FF, RIM = 0xFFFF0000, SCLERA = 0xFF00FF00, IRIS = 0xFFFFFF00;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
	private HyakumeService service;
	private WallpaperHost host;

	private void start(int battery) {
		prefs.edit().putInt("n_eyes", 10).putInt("color_0", BACK).putInt("color_1", RIM)
			.putInt("color_2", SCLERA).putInt("color_3", IRIS).putInt("battery", battery).commit();
		service = Robolectric.setupService(HyakumeService.class);
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		host = new WallpaperHost(service.onCreateEngine(), dm.widthPixels, dm.heightPixels);
		host.attach();
		host.show(true);
	}

	@After public void stop() {
		if (host != null) {
			host.detach();
			service.onDestroy();
		}
	}

	private Object[] eyes() {
		return ReflectionHelpers.getField(service, "eyes");
	}

	private static float f(Object eye, String name) {
		return ReflectionHelpers.<Float>getField(eye, name);
	}

	private Object timer() {
		return ReflectionHelpers.getField(service, "random_timer");
	}

	private int[] touch() {
		return ReflectionHelpers.getField(service, "touch");
	}

	/**
	 * Sends a sticky ACTION_BATTERY_CHANGED with level and scale, then idles so that receivers get
	 * it; because it is sticky, an engine started afterwards still sees it.
	 */
	private void battery(int level, int scale) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int count(int color) {
		int[] px = new int[host.frame.getWidth() * host.frame.getHeight()];
		host.frame.getPixels(px, 0, host.frame.getWidth(), 0, 0, host.frame.getWidth(), host.frame.getHeight());
		int n = 0;
		for (int p : px)
			if (p == color) n++;
		return n;
	}

	/** The pixel at an eye's centre moved by d along its tilted minor axis. */
	private int pixel(Object eye, float d) {
		// Turns the offset d by the eye's angle; with degrees 90, the point lies d pixels straight
		// below the centre, since screen y grows downwards.
		double a = Math.toRadians(f(eye, "degrees"));
		return host.frame.getPixel(Math.round(f(eye, "x") + (float)(d * Math.cos(a))), Math.round(f(eye, "y") + (float)(d * Math.sin(a))));
	}

	@Test public void showsTheEyesInTheStoredColours() {
		start(0);
		assertEquals(10, eyes().length);
		// Pixel (0, 0) shows the background; each eye's centre shows iris, and a point 0.7 of rx
		// away shows sclera, so the iris is drawn smaller than that.
		assertEquals(BACK, host.frame.getPixel(0, 0));
		for (Object eye : eyes()) {
			assertEquals(IRIS, pixel(eye, 0));
			assertEquals(SCLERA, pixel(eye, 0.7f * f(eye, "rx")));
		}
		assertTrue(count(RIM) > 0);
	}

	@Test public void irisesDriftOneStepWhileVisible() throws Exception {
		start(0);
		Bitmap first = host.frame.copy(Bitmap.Config.ARGB_8888, false);
		assertNotNull(timer());
		// Real time must pass for the timer to fire; after one step, some eye has iris_x and
		// iris_y_norm both at plus or minus 1, and the frame has been redrawn.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		boolean stepped = false;
		for (Object eye : eyes())
			stepped |= Math.abs(f(eye, "iris_x")) == 1f && Math.abs(f(eye, "iris_y_norm")) == 1f;
		assertTrue(stepped);
		assertFalse(first.sameAs(host.frame));
		// Hiding the engine must drop the timer.
		host.show(false);
		assertNull(timer());
	}

	@Test public void irisesOfTheNearestEyesFollowTheFinger() {
		start(0);
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		float y = dm.heightPixels / 3f, fx = 0;
		// Moves the finger back and forth between a third and two thirds of the width, a third of
		// the way down, until touch() holds an eye index instead of -1.
		for (int i = 0; touch()[0] < 0; i++)
			host.touch(MotionEvent.ACTION_MOVE, fx = dm.widthPixels * (1 + i % 2) / 3f, y);
		float ox = fx;
		// ox keeps the position before this 20-pixel move, because the eyes chosen are expected to
		// be those nearest that drag origin.
		host.touch(MotionEvent.ACTION_MOVE, fx += 20, y);
		// the picked eyes are the ones nearest the drag origin, and each iris lies on the line
		// from its eye's centre towards the finger
		Object[] eyes = eyes();
		Integer[] order = new Integer[eyes.length];
		for (int i = 0; i < order.length; i++) order[i] = i;
		Arrays.sort(order, (a, b) -> Double.compare(Math.hypot(f(eyes[a], "x") - ox, f(eyes[a], "y") - y),
			Math.hypot(f(eyes[b], "x") - ox, f(eyes[b], "y") - y)));
		// Up to three entries are checked; touch() lists them from farthest to nearest, so index n
		// - 1 - k holds the k-th nearest eye.
		int n = 0;
		while (n < 3 && touch()[n] >= 0) n++;
		for (int k = 0; k < n; k++) {
			assertEquals(order[k], (Integer)touch()[n - 1 - k]);
			Object eye = eyes[order[k]];
			double a = Math.toRadians(f(eye, "degrees"));
			// Rotates the iris offset by degrees into screen axes; a cross product with the finger
			// vector near zero, within 1% of its length, puts the iris on the line to the finger,
			// and a positive dot product puts it on the finger's side.
			double ix = f(eye, "iris_x") * Math.cos(a) - f(eye, "iris_y") * Math.sin(a);
			double iy = f(eye, "iris_x") * Math.sin(a) + f(eye, "iris_y") * Math.cos(a);
			double dx = fx - f(eye, "x"), dy = y - f(eye, "y");
			assertEquals(0, ix * dy - iy * dx, 1e-2 * Math.hypot(dx, dy));
			assertTrue(ix * dx + iy * dy > 0);
			// The offset measured as (iris_x, iris_y_norm) must stay within bounds.
			assertTrue(Math.hypot(f(eye, "iris_x"), f(eye, "iris_y_norm")) <= f(eye, "bounds") + 1e-3);
		}
		host.touch(MotionEvent.ACTION_UP, fx, y);
		// Lifting the finger clears the selection back to -1.
		assertEquals(-1, touch()[0]);
	}

	@Test public void lowBatteryStopsTheWallpaper() {
		// Level 15 of 100 is already below the stored level 20 when the engine starts, so no timer
		// runs and touches are ignored; rising to 50 restarts the timer, and 15 stops it again.
		battery(15, 100);
		start(256 + 20);
		assertNull(timer());
		host.touch(MotionEvent.ACTION_MOVE, 10, 10);
		assertEquals(-1, touch()[0]);
		battery(50, 100);
		assertNotNull(timer());
		battery(15, 100);
		assertNull(timer());
		// Turning the option off (20 without the 256 flag) must restart the timer even at low
		// battery.
		prefs.edit().putInt("battery", 20).commit();
		assertNotNull(timer());
	}

	@Test public void batteryIsLowAtOrBelowTheLevel() {
		battery(50, 100);
		start(256 + 20);
		// The level is compared against scale and the boundary counts as low: 20/100 and 40/200,
		// both 20%, are low, while 41/200, at 20.5%, is not.
		int[][] cases = { { 20, 100, 1 }, { 19, 100, 1 }, { 21, 100, 0 }, { 40, 200, 1 }, { 41, 200, 0 } };
		for (int[] c : cases) {
			battery(c[0], c[1]);
			assertEquals(c[0] + "/" + c[1], c[2] == 1, timer() == null);
		}
	}

	@Test public void settingsApplyLive() {
		start(0);
		// Each commit takes effect on the running engine: eye count, background, iris colour, and
		// a battery receiver that is registered only while the 256 flag is set.
		prefs.edit().putInt("n_eyes", 30).commit();
		assertEquals(30, eyes().length);
		prefs.edit().putInt("color_0", 0xFF123456).commit();
		assertEquals(0xFF123456, host.frame.getPixel(0, 0));
		prefs.edit().putInt("color_3", 0xFF654321).commit();
		assertEquals(0xFF654321, pixel(eyes()[0], 0));
		prefs.edit().putInt("battery", 256 + 20).commit();
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
		prefs.edit().putInt("battery", 20).commit();
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
	}

	@Test public void rotationSwapsEachEyesXAndY() {
		start(0);
		float[][] old = new float[10][];
		for (int i = 0; i < 10; i++) old[i] = new float[] { f(eyes()[i], "x"), f(eyes()[i], "y") };
		// Landscape swaps each eye's x and y exactly; the density change that follows must not
		// simply swap them back, since eye 0's y then differs from its first y.
		RuntimeEnvironment.setQualifiers("+land");
		service.onConfigurationChanged(app.getResources().getConfiguration());
		for (int i = 0; i < 10; i++) {
			assertEquals(old[i][1], f(eyes()[i], "x"), 0);
			assertEquals(old[i][0], f(eyes()[i], "y"), 0);
		}
		RuntimeEnvironment.setQualifiers("+xhdpi");
		service.onConfigurationChanged(app.getResources().getConfiguration());
		assertTrue(old[0][1] != f(eyes()[0], "y"));
	}

	@Test public void launcherEntryOnlyWhileCurrent() throws Exception {
		ComponentName ac = new ComponentName(app, "org.cynono.hyakume.SettingsAC");
		PackageManager pm = app.getPackageManager();
		WallpaperManager wm = WallpaperManager.getInstance(app);
		shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		// Making this wallpaper current needs the permission; while it is current, starting the
		// engine enables the SettingsAC launcher entry.
		wm.setWallpaperComponent(new ComponentName(app, HyakumeService.class));
		start(0);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(ac));
		// Replacing the wallpaper with a bitmap and then stopping the engine disables the entry;
		// host is cleared so that the @After stop does not detach a second time.
		wm.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		stop();
		host = null;
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(ac));
		// With the service gone, each ACTION_WALLPAPER_CHANGED broadcast alone must enable or
		// disable the entry to match whether this wallpaper is current.
		for (boolean current : new boolean[] { true, false }) {
			if (current)
				wm.setWallpaperComponent(new ComponentName(app, HyakumeService.class));
			else
				wm.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(current, pm.getComponentEnabledSetting(ac) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		}
	}
}
