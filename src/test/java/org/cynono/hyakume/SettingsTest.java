/*
 * Robolectric tests of the Settings activity that drive its eye count field, battery check box,
 * level field and the colour picker dialogs opened from its four-row list, then check the
 * "settings" preferences, the error dialogs and toast, the colour rows and the preview image.
 * Helpers open the activity, type and move focus, read and dismiss the latest alert dialog, and
 * open a row's picker; most of them run the main looper before their result is read.
 */
package org.cynono.hyakume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.cynono.colorpicker.ColorPickerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
	private ActivityController<Settings> controller;
	private Settings settings;

	/**
	 * Builds the activity through create, start and resume, with or without the preview extra; the
	 * controller is kept so that a test can pause the activity later.
	 */
	private Settings open(boolean preview) {
		Intent intent = new Intent(app, Settings.class);
		if (preview)
			intent.putExtra("android.service.wallpaper.PREVIEW_MODE", true);
		controller = Robolectric.buildActivity(Settings.class, intent).setup();
		return settings = controller.get();
	}

	private <T extends View> T view(int id) {
		return settings.findViewById(id);
	}

	/**
	 * Runs every task queued on the main looper, so focus changes, clicks and broadcasts have been
	 * handled before a test asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bitmap preview() {
		return ((BitmapDrawable)((ImageView)view(R.id.colors_img)).getDrawable()).getBitmap();
	}

	private String row(int i, int id) {
		return ((TextView)((ListView)view(R.id.list)).getChildAt(i).findViewById(id)).getText().toString();
	}

	/** Types text into a field, then moves the focus away from it. */
	private void enter(EditText field, String text, EditText next) {
		// The tests rely on the focus leaving the field for the typed text to be checked and
		// saved, so focus must move to another field.
		field.requestFocus();
		field.setText(text);
		next.requestFocus();
		idle();
	}

	/** The message of the error dialog on screen, or null. */
	private String error() {
		// The latest dialog may be one that an earlier call already dismissed, so a dialog that
		// isn't showing counts as no error; dismissing this one keeps it from being reported
		// twice.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		String message = shadowOf(dialog).getMessage().toString();
		dialog.dismiss();
		idle();
		return message;
	}

	private Dialog picker(int position) {
		ListView list = view(R.id.list);
		// Clicks the row the way the list would, then idles so that the picker dialog is showing
		// before it is fetched.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test public void opensFromTheChooserAndCorrectsStoredValues() {
		// Eye count 5 and battery 256, the option flag with level 0, are both out of range and
		// must be rewritten as 100 and 0; color_0 0xFF102030 shows as R:16, G:32, B:48.
		prefs.edit().putInt("n_eyes", 5).putInt("battery", 256).putInt("color_0", 0xFF102030).commit();
		open(true);
		assertFalse(settings.isFinishing());
		assertEquals(100, prefs.getInt("n_eyes", 0));
		assertEquals(0, prefs.getInt("battery", -1));
		assertEquals("100", ((EditText)view(R.id.n_eyes)).getText().toString());
		assertEquals(4, ((ListView)view(R.id.list)).getChildCount());
		assertEquals(settings.getString(R.string.back), row(0, R.id.part));
		assertEquals("R:16", row(0, R.id.r));
		assertEquals("G:32", row(0, R.id.g));
		assertEquals("B:48", row(0, R.id.b));
		// The preview is 42 pixels wide, and its pixel (3, 3) shows the back colour.
		assertEquals(42, preview().getWidth());
		assertEquals(0xFF102030, preview().getPixel(3, 3));
		assertFalse(((CheckBox)view(R.id.battery)).isChecked());
		assertEquals("", ((EditText)view(R.id.level)).getText().toString());
	}

	@Test public void opensWithoutThePreviewExtraOnlyWhileCurrent() throws Exception {
		// Without the preview extra, the activity finishes at once unless this wallpaper is the
		// current one; making it current needs the permission granted first.
		assertTrue(open(false).isFinishing());
		shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, HyakumeService.class));
		assertFalse(open(false).isFinishing());
	}

	@Test public void eyeCountIsSavedOrRefused() {
		open(true);
		EditText n_eyes = view(R.id.n_eyes), level = view(R.id.level);
		enter(n_eyes, "50", level);
		assertEquals(50, prefs.getInt("n_eyes", 0));
		// 9 and 301 lie just outside the counts these tests accept, and 50 and 300 lie inside;
		// each bad entry must show n_eyes_inv1, keep the focus in the field and leave the stored
		// 50.
		for (String bad : new String[] { "9", "301", "x", "" }) {
			enter(n_eyes, bad, level);
			assertEquals(bad, settings.getString(R.string.n_eyes_inv1), error());
			assertTrue(n_eyes.isFocused());
			assertEquals(50, prefs.getInt("n_eyes", 0));
		}
		// Pressing back with an invalid count warns and stays; text set without moving the focus
		// is still checked and saved on back, here 300.
		settings.onBackPressed();
		assertEquals(settings.getString(R.string.n_eyes_inv1), error());
		assertFalse(settings.isFinishing());
		n_eyes.setText("300");
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		assertEquals(300, prefs.getInt("n_eyes", 0));
	}

	@Test public void batteryOptionIsSavedOrRefused() {
		open(true);
		EditText n_eyes = view(R.id.n_eyes), level = view(R.id.level);
		((CheckBox)view(R.id.battery)).setChecked(true);
		enter(level, "30", n_eyes);
		// A checked box with level 30 is stored as 256 + 30 = 286.
		assertEquals(256 + 30, prefs.getInt("battery", 0));
		// An empty level gets its own message, level_inv2, while 0, 100 and text get level_inv1;
		// in every case the stored 286 stays.
		Object[][] cases = { { "", R.string.level_inv2 }, { "0", R.string.level_inv1 }, { "100", R.string.level_inv1 }, { "x", R.string.level_inv1 } };
		for (Object[] c : cases) {
			enter(level, (String)c[0], n_eyes);
			assertEquals((String)c[0], settings.getString((Integer)c[1]), error());
			assertEquals(256 + 30, prefs.getInt("battery", 0));
		}
		((CheckBox)view(R.id.battery)).setChecked(false);
		// With the box unchecked, an empty level saves 0, so the empty level is refused only while
		// the option is on.
		enter(level, "", n_eyes);
		assertEquals(0, prefs.getInt("battery", -1));
	}

	@Test public void colourPickerSavesTheChosenColour() {
		// Row 3 starts black while color_3 is unset; typing into R and G moves the picker at once,
		// and pressing the picker's centre picks a new colour that is written back to all three
		// fields.
		open(true);
		Dialog dialog = picker(3);
		ColorPickerView picker = dialog.findViewById(R.id.picker);
		EditText r = dialog.findViewById(R.id.r), g = dialog.findViewById(R.id.g), b = dialog.findViewById(R.id.b);
		assertEquals(0xFF000000, picker.getColor());
		r.setText("200");
		g.setText("100");
		assertEquals(Color.rgb(200, 100, 0), picker.getColor());
		long now = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, picker.getHeight() / 2f, 0));
		int color = picker.getColor();
		assertTrue(color != Color.rgb(200, 100, 0));
		assertEquals(Integer.toString(Color.red(color)), r.getText().toString());
		assertEquals(Integer.toString(Color.green(color)), g.getText().toString());
		assertEquals(Integer.toString(Color.blue(color)), b.getText().toString());
		// OK (button1) stores color_3 and updates the row text and the 42-pixel preview at its
		// centre, (21, 21).
		dialog.findViewById(android.R.id.button1).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(color, prefs.getInt("color_3", 0));
		assertEquals("R:" + Color.red(color), row(3, R.id.r));
		assertEquals(color, preview().getPixel(21, 21));

		dialog = picker(0);
		((EditText)dialog.findViewById(R.id.r)).setText("1");
		// Cancel (button2) after an edit must not store it: the assertion passes only if color_0
		// is missing or white.
		dialog.findViewById(android.R.id.button2).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(0xFFFFFFFF, prefs.getInt("color_0", 0xFFFFFFFF));
	}

	@Test public void colourPickerRefusesBadFields() {
		open(true);
		// 256 is past 255, x and the empty text are not numbers, and two bad fields at once (-1
		// and 999) give the shared rgb_inv message instead of a per-field one.
		Object[][] cases = { { "256", "0", "0", R.string.r_inv }, { "0", "x", "0", R.string.g_inv }, { "0", "0", "", R.string.b_inv }, { "-1", "0", "999", R.string.rgb_inv } };
		Dialog dialog = picker(1);
		for (Object[] c : cases) {
			((EditText)dialog.findViewById(R.id.r)).setText((String)c[0]);
			((EditText)dialog.findViewById(R.id.g)).setText((String)c[1]);
			((EditText)dialog.findViewById(R.id.b)).setText((String)c[2]);
			dialog.findViewById(android.R.id.button1).performClick();
			assertEquals(settings.getString((Integer)c[3]), error());
			// A refused OK leaves the dialog open and writes nothing.
			assertTrue(dialog.isShowing());
			assertFalse(prefs.contains("color_1"));
		}
	}

	@Test public void rotationKeepsThePickerAndTypedText() {
		open(true);
		Dialog dialog = picker(2);
		((EditText)dialog.findViewById(R.id.g)).setText("7x");
		// Landscape plus a reported configuration change must rebuild the dialog as a new one that
		// keeps the unchecked text 7x and shows 255 in R for row 2 with nothing stored.
		RuntimeEnvironment.setQualifiers("+land");
		settings.onConfigurationChanged(app.getResources().getConfiguration());
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again != dialog && again.isShowing());
		assertEquals("7x", ((EditText)again.findViewById(R.id.g)).getText().toString());
		assertEquals("255", ((EditText)again.findViewById(R.id.r)).getText().toString());
	}

	@Test public void leavingClosesDialogsAndSavesOrWarns() {
		open(true);
		Dialog dialog = picker(0);
		((EditText)view(R.id.n_eyes)).setText("5");
		((CheckBox)view(R.id.battery)).setChecked(true);
		((EditText)view(R.id.level)).setText("40");
		// Pausing closes the open picker and saves the valid battery setting, 256 + 40, but does
		// not save the invalid count 5; a toast with the n_eyes_inv2 text and an icon warns
		// instead.
		controller.pause();
		assertFalse(dialog.isShowing());
		assertEquals(100, prefs.getInt("n_eyes", 100));
		assertEquals(256 + 40, prefs.getInt("battery", 0));
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals(settings.getString(R.string.n_eyes_inv2), ((TextView)toast.findViewById(R.id.text)).getText().toString());
		assertNotNull(((ImageView)toast.findViewById(R.id.icon)).getDrawable());
	}
}
