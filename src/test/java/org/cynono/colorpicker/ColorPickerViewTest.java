/*
 * Robolectric tests of ColorPickerView that lay out the picker layout, press points measured from
 * its centre, and check the colour and the reflected hue fields, also after saving and restoring
 * view state.
 */
package org.cynono.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import org.cynono.hyakume.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerViewTest {
	/** A picker laid out at its own size: 240 x 240, so size 120, ring 80..120, square +-46. */
	private static ColorPickerView picker() {
		View root = View.inflate(RuntimeEnvironment.getApplication(), R.layout.picker, null);
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		ColorPickerView picker = root.findViewById(R.id.picker);
		assertEquals(240, picker.getWidth());
		return picker;
	}

	/** Presses at (x, y) from the picker's centre and lets go; answers whether it was taken. */
	private static boolean tap(ColorPickerView picker, float x, float y) {
		boolean taken = picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120 + x, 120 + y, 0));
		picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 120 + x, 120 + y, 0));
		return taken;
	}

	/**
	 * Joins the two fields as Hi * 256 + Hf so that hue can be compared in one assertion.
	 */
	private static int hue(ColorPickerView picker) {
		return ReflectionHelpers.<Integer>getField(picker, "Hi") * 256 + ReflectionHelpers.<Integer>getField(picker, "Hf");
	}

	@Test public void colourToHueAndBackThroughTheRingAndTheSquare() {
		ColorPickerView picker = picker();
		picker.setColor(Color.rgb(255, 128, 0));
		assertEquals(128, hue(picker));
		// The square's top-right corner gives back the set colour; the ring point straight right
		// of centre then changes only the hue and keeps the square's choice.
		tap(picker, 46, -46);
		assertEquals(Color.rgb(255, 128, 0), picker.getColor());
		tap(picker, 100, 0);
		assertEquals(Color.rgb(127, 255, 0), picker.getColor());
		// Black from the square's bottom middle still keeps the hue, so the next top-right press
		// gives rgb(127, 255, 0) again.
		tap(picker, 0, 46);
		assertEquals(Color.BLACK, picker.getColor());
		tap(picker, 46, -46);
		assertEquals(Color.rgb(127, 255, 0), picker.getColor());
		tap(picker, -46, -46);
		assertEquals(Color.WHITE, picker.getColor());
		// The point (-110, -110) lies about 156 from the centre, past the 120 radius, so the press
		// is refused and white stays.
		assertFalse(tap(picker, -110, -110));
		assertEquals(Color.WHITE, picker.getColor());
	}

	@Test public void stateKeepsColourAndHue() {
		ColorPickerView picker = picker();
		picker.setColor(Color.rgb(0, 64, 255));
		// Grey rgb(128, 128, 128) carries no hue, so an equal hue after restore can only come from
		// the saved state.
		tap(picker, -46, 0);
		int color = picker.getColor(), hue = hue(picker);
		assertEquals(Color.rgb(128, 128, 128), color);
		SparseArray<Parcelable> state = new SparseArray<>();
		picker.saveHierarchyState(state);
		ColorPickerView again = picker();
		again.restoreHierarchyState(state);
		assertEquals(color, again.getColor());
		assertEquals(hue, hue(again));
		// H_color still holds the colour given to setColor, not the grey picked after it.
		assertEquals(Color.rgb(0, 64, 255), (int) ReflectionHelpers.<Integer>getField(again, "H_color"));
	}
}
