/*
 * Reads the default display's metrics through the window manager service and copies the pixel
 * width, pixel height, density scale and density dpi into a new object on each call.
 */
package org.cynono.hyakume;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The screen's size in pixels in the current orientation, and its density.
 */
final class ScreenConfig {
	int width;
	int height;
	float density;
	int densityDpi;

	static ScreenConfig get_scr_conf(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		ScreenConfig ans = new ScreenConfig();
		ans.width = dm.widthPixels;
		ans.height = dm.heightPixels;
		ans.density = dm.density;
		ans.densityDpi = dm.densityDpi;
		return ans;
	}
}
