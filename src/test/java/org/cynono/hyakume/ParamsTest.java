/*
 * Checks that Params.get_params corrects out-of-range eye counts and battery settings read from
 * the "settings" preferences, and that it reports whether it corrected anything.
 */
package org.cynono.hyakume;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParamsTest {
	@Test public void outOfRangeValuesAreCorrected() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
		// n_eyes, battery stored -> fixed, n_eyes, battery on, level
		int[][] cases = {
			{ 50, 0x114, 0, 50, 1, 20 }, { 9, 0x114, 1, 100, 1, 20 }, { 301, 0x014, 1, 100, 0, 20 },
			{ 50, 0x164, 1, 50, 0, 0 }, { 50, 0x100, 1, 50, 0, 0 }, { 50, 0x000, 0, 50, 0, 0 } };
		for (int[] c : cases) {
			prefs.edit().putInt("n_eyes", c[0]).putInt("battery", c[1]).commit();
			Params params = new Params();
			String label = c[0] + "/" + Integer.toHexString(c[1]);
			// For example, 9 eyes becomes 100 and is reported as a correction; 0x164 is 256 + 100,
			// a level of 100, so the battery option is turned off with level 0; 0x014 lacks the
			// 256 flag, so battery stays off but level 20 is kept.
			assertEquals(label, c[2] == 1, Params.get_params(prefs, params));
			assertEquals(label, c[3], params.n_eyes);
			assertEquals(label, c[4] == 1, params.battery);
			assertEquals(label, c[5], params.level);
		}
	}
}
