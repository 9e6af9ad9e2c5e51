/*
 * Reads settings from SharedPreferences into a Params holder: eye count, four colors, and a packed
 * battery value. get_params fills the caller's object through the per-setting readers and returns
 * true if the eye count or battery value was out of range and replaced. Colors are taken as
 * stored, without checks.
 */
package org.cynono.hyakume;

import android.content.SharedPreferences;

class Params {
    int n_eyes;
    int[] color;
    boolean battery;
    int level;

    static boolean get_params(SharedPreferences sp, Params ans) {
        boolean fix;

        fix = get_params_n_eyes(sp, ans);

        // The color readers index this array, so it must exist before they run.
        ans.color = new int[4];
        get_params_color_back(  sp, ans);
        get_params_color_rim(   sp, ans);
        get_params_color_sclera(sp, ans);
        get_params_color_iris(  sp, ans);

        fix |= get_params_battery(sp, ans);

        return fix;
    }

    static boolean get_params_n_eyes(SharedPreferences sp, Params ans) {
        boolean fix;

        ans.n_eyes = sp.getInt("n_eyes", 100);
        // Valid counts are 10 to 300; a stored 5 becomes 100 and reports a fix.
        if (ans.n_eyes < 10 || ans.n_eyes > 300) {
            ans.n_eyes = 100;
            fix = true;
        }
        else fix = false;

        return fix;
    }

    static void get_params_color_back(SharedPreferences sp, Params ans) {
        ans.color[0] = sp.getInt("color_0", 0xFFFFFFFF);
    }

    static void get_params_color_rim(SharedPreferences sp, Params ans) {
        ans.color[1] = sp.getInt("color_1", 0xFF000000);
    }

    static void get_params_color_sclera(SharedPreferences sp, Params ans) {
        ans.color[2] = sp.getInt("color_2", 0xFFFFFFFF);
    }

    static void get_params_color_iris(SharedPreferences sp, Params ans) {
        ans.color[3] = sp.getInt("color_3", 0xFF000000);
    }

    static boolean get_params_battery(SharedPreferences sp, Params ans) {
        boolean fix;

        // Bit 8 holds the on flag and the low byte holds the level, so 0x132 gives on with level
        // 50.
        int battery = sp.getInt("battery", 0x000);
        ans.battery = (battery & 0x100) != 0;
        ans.level   = battery & 0x0FF;
        // The mask keeps level within 0 to 255, so only values of 100 or more reset both fields.
        if (ans.level < 0 || ans.level >= 100) {
            ans.battery = false;
            ans.level   = 0;
            fix = true;
        }
        else {
            if (ans.battery && ans.level == 0) {
                ans.battery = false;
                fix = true;
            }
            else fix = false;
        }

        return fix;
    }
}
