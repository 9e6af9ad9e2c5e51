package org.cynono.hyakume;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int frame=0x7f020000;
        public static final int ic_alert=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int picker_back=0x7f020003;
        public static final int thumbnail=0x7f020004;
    }
    public static final class id {
        public static final int b=0x7f060004;
        public static final int battery=0x7f06000d;
        public static final int color=0x7f060001;
        public static final int colors_img=0x7f060009;
        public static final int div1=0x7f06000a;
        public static final int div2=0x7f06000c;
        public static final int g=0x7f060003;
        public static final int icon=0x7f060005;
        public static final int level=0x7f06000e;
        public static final int level_t=0x7f06000f;
        public static final int list=0x7f06000b;
        public static final int n_eyes=0x7f060008;
        public static final int part=0x7f060000;
        public static final int picker=0x7f060007;
        public static final int r=0x7f060002;
        public static final int text=0x7f060006;
    }
    public static final class layout {
        public static final int colors_item=0x7f030000;
        public static final int error_pause=0x7f030001;
        public static final int picker=0x7f030002;
        public static final int settings=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int b=0x7f05000f;
        public static final int b_inv=0x7f050014;
        public static final int back=0x7f050009;
        public static final int battery=0x7f050010;
        public static final int can=0x7f05001b;
        public static final int colors=0x7f050006;
        public static final int description=0x7f050001;
        public static final int err=0x7f050019;
        public static final int g=0x7f05000e;
        public static final int g_inv=0x7f050013;
        public static final int iris=0x7f05000c;
        public static final int level_inv1=0x7f050016;
        public static final int level_inv2=0x7f050017;
        public static final int level_inv3=0x7f050018;
        public static final int n_eyes=0x7f050003;
        public static final int n_eyes_inv1=0x7f050004;
        public static final int n_eyes_inv2=0x7f050005;
        public static final int ok=0x7f05001a;
        public static final int percent=0x7f050011;
        public static final int r=0x7f05000d;
        public static final int r_inv=0x7f050012;
        public static final int rgb_inv=0x7f050015;
        public static final int rim=0x7f05000a;
        public static final int sclera=0x7f05000b;
        public static final int set=0x7f050007;
        public static final int set_colors=0x7f050008;
        public static final int settings=0x7f050002;
    }
    public static final class xml {
        public static final int wallpaper=0x7f040000;
    }
}
