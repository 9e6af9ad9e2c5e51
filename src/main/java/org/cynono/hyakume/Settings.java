/*
 * Edits and stores the wallpaper's settings: an n_eyes count, four colours and a battery flag with
 * a level. onCreate loads the stored values into params and builds the views, and params then
 * stays in step with the "settings" preferences. check_n_eyes and check_level validate the text
 * fields when focus leaves them, on back and on pause, and write only changed, valid values.
 * Tapping one of the four colour rows opens a picker dialog whose picker_* fields hold its state
 * until OK stores "color_N" and redraws the preview bitmap. Main and EditDS share the dis_scroll
 * flag so the scroll view's own focus request never moves focus into an edit field.
 */
package org.cynono.hyakume;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cynono.colorpicker.ColorPickerView;

//**************************************************************************************************

public final class Settings extends Activity {

	//**********************************************************************************************

	private ScreenConfig scr_conf = null;
	/**
	 * True only while Main.requestFocus runs in touch mode; EditDS refuses focus for that span.
	 */
	private boolean dis_scroll = false;
	private Params params;
	/**
	 * Sum of the theme background's red, green and blue, 0 to 765, or 0 when the attribute cannot
	 * be resolved, so that case counts as a dark background.
	 */
	private int wb_int;	//	背景色のRGB合計
	/**
	 * Screen density rounded to whole pixels, used as the stroke width of the colour swatch
	 * frames.
	 */
	private int density_int;
	/**
	 * Square preview bitmap shown in colors_img, rebuilt by scr_conf_work only when the density
	 * changes.
	 */
	private Bitmap colors_bmp;
	/**
	 * RGB sum of the picker dialog's background, or -1 until the first picker dialog has been
	 * shown and sampled.
	 */
	private int db_int = -1;

	private SharedPreferences prefs;

	private EditText n_eyes;
	private ListView colors_list;
	private ImageView colors_img;
	private SimpleAdapter colors_adapter;
	private List<Map<String, Object>> colors_data;
	/**
	 * Width of the widest row label, applied to every row so the colour columns line up.
	 */
	private int colors_part_w;
	private int colors_r_w;
	private int colors_g_w;
	private int colors_b_w;
	private CheckBox battery;
	private EditText level;

	/**
	 * Row index (0 to 3) of the colour being edited in the open picker dialog, also the suffix of
	 * the preference key written on OK.
	 */
	private int pick_i_color;
	/**
	 * Guard set while one of the picker or the R/G/B fields is updating the other, so that their
	 * listeners do not feed back into each other.
	 */
	private boolean picker_flg;
	private ColorPickerView picker_picker;
	private View picker_color;
	private GradientDrawable picker_color_drw;
	private EditText picker_r;
	private EditText picker_g;
	private EditText picker_b;
	/**
	 * Bit mask of invalid R/G/B fields in the picker: 1 red, 2 green, 4 blue; 0 means all three
	 * are usable.
	 */
	private int picker_rgb_inv;

	private dialog_OnDismissListener dialog_dismiss_listener;

	private boolean preview;	//	プレビューモードか否か
	private AlertDialog picker_dialog = null;
	/**
	 * Id of the dialog title panel to hide: 0 not yet probed, -1 probed but not found, above 0 the
	 * found id.
	 */
	private int id_topPanel = 0;
	private AlertDialog error_dialog = null;

	//**************************************************************************************************

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//	プレビューモードを判定
		preview = getIntent().getBooleanExtra("android.service.wallpaper.PREVIEW_MODE", false);
		if (!preview) {
			//	プレビュー以外の時、今設定されているのが自分でない時は終了する
			WallpaperInfo wi = WallpaperManager.getInstance(this).getWallpaperInfo();
			if (wi == null || !wi.getPackageName().equals(ACEnabled.PACKAGE)) {
				finish();
				return;
			}
		}

		// Preferences are read and written in private mode under the name "settings".
		prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		params = new Params();
		// When get_params returns true, n_eyes and battery are written back from params before the
		// UI uses them.
		if (Params.get_params(prefs, params)) {
			//	設定に異常があった場合に備え正常な値で上書きする
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("n_eyes", params.n_eyes);
			// The level (0 to 99) sits in the low bits and the checkbox in bit 8, so level 20 with
			// the box checked is stored as 276.
			edit.putInt("battery", params.level | (params.battery ? 256 : 0));
			edit.commit();
		}

		setContentView(R.layout.settings);

		TypedValue tv = new TypedValue();
		// Resolving with resolveRefs true yields a resource id, which getColor turns into the
		// background colour.
		if (getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true)) {
			int bg = getResources().getColor(tv.resourceId);
			wb_int = Color.red(bg) + Color.green(bg) + Color.blue(bg);
		} else
			wb_int = 0;

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		n_eyes = findViewById(R.id.n_eyes);
		// Measuring four zeros fixes the field width for up to four digits before the real value
		// replaces the text.
		n_eyes.setText("0000");
		n_eyes.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		n_eyes.setWidth(n_eyes.getMeasuredWidth());
		n_eyes.setText(Integer.toString(params.n_eyes));
		n_eyes.setOnFocusChangeListener(new n_eyes_OnFocusChangeListener());
		colors_img = findViewById(R.id.colors_img);
		colors_list = findViewById(R.id.list);
		colors_data = new ArrayList<>();
		// Each of the four rows carries only its index; the view binder reads the colour itself
		// from params.color.
		for (int i = 0; i < 4; i++) {
			Map<String, Object> map = new HashMap<>();
			map.put("index", i);
			colors_data.add(map);
		}
		// Every column maps to the same "index" key, so colors_ViewBinder receives the row index
		// for each of the five views.
		colors_adapter = new SimpleAdapter(this
			, colors_data
			, R.layout.colors_item
			, new String[] { "index", "index", "index", "index", "index" }
			, new int[] { R.id.part, R.id.color, R.id.r, R.id.g, R.id.b }
		);
		colors_adapter.setViewBinder(new colors_ViewBinder());
		colors_list.setAdapter(colors_adapter);

		//	ListViewのwidthを調整
		LinearLayout item = (LinearLayout)View.inflate(this, R.layout.colors_item, null);
		TextView text = item.findViewById(R.id.part);
		colors_part_w = 0;
		// Each label in id_part is measured in turn, keeping the widest, so no label is cut off
		// whichever row it lands in.
		for (int id : id_part) {
			text.setText(id);
			text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			if (text.getMeasuredWidth() > colors_part_w)
				colors_part_w = text.getMeasuredWidth();
		}
		text.setWidth(colors_part_w);
		// Each channel column is measured with a three-digit value so that its width fits any
		// value from 0 to 255.
		text = item.findViewById(R.id.r);
		text.setText(getString(R.string.r) + ":000");
		text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		colors_r_w = text.getMeasuredWidth();
		text = item.findViewById(R.id.g);
		text.setText(getString(R.string.g) + ":000");
		text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		colors_g_w = text.getMeasuredWidth();
		text = item.findViewById(R.id.b);
		text.setText(getString(R.string.b) + ":000");
		text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		colors_b_w = text.getMeasuredWidth();
		item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		colors_list.getLayoutParams().width = item.getMeasuredWidth();
		// Measuring with a large AT_MOST height gives the full height of all four rows once their
		// column widths are known, so the list is never scrolled inside the ScrollView.
		colors_list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.makeMeasureSpec((1<<16)-1, View.MeasureSpec.AT_MOST));
		colors_list.getLayoutParams().height = colors_list.getMeasuredHeight();

		//	区切りを設定
		View div1 = findViewById(R.id.div1);
		View div2 = findViewById(R.id.div2);
		// A new drawable from the divider's constant state gives the separators the list's own
		// divider look at the same height.
		Drawable drw = colors_list.getDivider().getConstantState().newDrawable();
		div1.setBackgroundDrawable(drw);
		div2.setBackgroundDrawable(drw);
		div1.getLayoutParams().height = div2.getLayoutParams().height = colors_list.getDividerHeight();
		colors_list.setOnItemClickListener(new colors_list_OnClickListener());

		battery = findViewById(R.id.battery);
		battery.setChecked(params.battery);
		level = findViewById(R.id.level);
		// Sized for three digits; a level of 0 is then shown as an empty field.
		level.setText("000");
		level.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		level.setWidth(level.getMeasuredWidth());
		level.setText(params.level == 0 ? "" : Integer.toString(params.level));
		level.setOnFocusChangeListener(new level_OnFocusChangeListener());

		// Called with scr_conf still null, so the density always counts as changed and the preview
		// bitmap is created here.
		scr_conf_work();

		dialog_dismiss_listener = new dialog_OnDismissListener();
	}

	//----------------------------------------------------------------------------------------------

	@Override protected void onPause() {
		//	表示中のダイアログを閉じる
		if (error_dialog != null)
			error_dialog.dismiss();
		// Dialogs are closed before validation, because on pause errors are shown as toasts rather
		// than dialogs.
		if (picker_dialog != null)
			picker_dialog.dismiss();
		// Invalid values are reported but not written, so the stored values stay as they were.
		check_n_eyes(true);
		check_level(true);
		super.onPause();
	}

	//----------------------------------------------------------------------------------------------

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		scr_conf_work();
		if (picker_dialog != null) {
			//	画面回転の時は一度消して、再表示させる
			String r = picker_r.getText().toString();
			String g = picker_g.getText().toString();
			String b = picker_b.getText().toString();
			picker_dialog.dismiss();
			// Reopens the picker for the same row through the list's click handler, which builds
			// the dialog again for the new configuration.
			colors_list.getOnItemClickListener().onItemClick(null, null, pick_i_color, 0);
			picker_r.setText(r);
			picker_g.setText(g);
			picker_b.setText(b);
		}
	}

	//----------------------------------------------------------------------------------------------

	@Override public void onBackPressed() {
		// The checks short-circuit, so an invalid n_eyes shows its error and level is not checked;
		// the activity closes only when both are valid.
		if (!check_n_eyes(false) && !check_level(false))
			super.onBackPressed();	//	Activityを終了
	}

	//**************************************************************************************************

	private void scr_conf_work() {
		float old_density;
		// Zero on the first call makes any real density count as a change.
		if (scr_conf == null)
			old_density = 0f;
		else
			old_density = scr_conf.density;
		scr_conf = ScreenConfig.get_scr_conf(this);
		if (scr_conf.density != old_density) {
			density_int = Math.round(scr_conf.density);
			// The bitmap is 42 dp square (7 × 6); at density 2.0 that is 84 × 84 pixels.
			colors_bmp = Bitmap.createBitmap(Math.round(7f * 6f * scr_conf.density), Math.round(7f * 6f * scr_conf.density), Bitmap.Config.ARGB_8888);
			colors_bmp.setDensity(scr_conf.densityDpi);
			colors_img.setImageBitmap(colors_bmp);
			draw_colors();
		}
	}

	//**************************************************************************************************

	private boolean check_n_eyes(boolean pause) {
		// Zero marks an invalid value, both for text that cannot be parsed and for numbers outside
		// 10 to 300.
		int new_n_eyes = 0;
		try {
			new_n_eyes = Integer.parseInt(n_eyes.getText().toString());
			// For example, "5" and "301" are rejected, while "10" and "300" are accepted.
			if (new_n_eyes < 10 || new_n_eyes > 300)
				new_n_eyes = 0;
		} catch (NumberFormatException ex) {
			;
		}
		if (new_n_eyes == 0) {
			if (pause)
				show_error_pause(R.string.n_eyes_inv2);
			else
				show_error(R.string.n_eyes_inv1);
			return true;
		}
		// The preference is written only when the value has changed.
		if (new_n_eyes != params.n_eyes) {
			SharedPreferences.Editor edit = prefs.edit();
			params.n_eyes = new_n_eyes;
			edit.putInt("n_eyes", new_n_eyes);
			edit.commit();
		}
		return false;
	}

	//**************************************************************************************************

	private int frame_color(int color, int bk_int) {
		// Picks a frame colour for a swatch of colour color drawn on a background whose RGB sum is
		// bk_int. Each sum runs from 0 to 765, and 382 is about half of that.
		int col_int = Color.red(color) + Color.green(color) + Color.blue(color);
		int min, max;
		// When both are dark the frame is white, and when both are light it is black.
		if (bk_int < 382 && col_int < 382) //	屁文字が乗るとstrokeの色の変化が解らないので脳内で補う
			return 0xffffffff;
		else if (bk_int > 382 && col_int > 382)
			return 0xff000000;
		else {
			if (bk_int < col_int) {
				min = bk_int; max = col_int;
			} else {
				min = col_int; max = bk_int;
			}
			// Example: bk_int 100 and col_int 500 give min 100 and max 500, so the frame is white;
			// black (0) against white (765) fails both tests and gives grey.
			if (min > 191)   // = 3 * 256 * 0.25
				return 0xff000000;
			else if (max < 573)   // = 3 * 256 * 0.75
				return 0xffffffff;
			else {
				return 0xff808080;
			}
		}
	}

	//**************************************************************************************************

	private boolean check_level(boolean pause) {
		boolean new_battery = battery.isChecked();
		String str = level.getText().toString().trim();
		int new_level;
		// An empty field means level 0, which is allowed only when the checkbox is off.
		if (str.length() == 0) {
			new_level = 0;
			if (new_battery) {
				if (pause)
					show_error_pause(R.string.level_inv3);
				else
					show_error(R.string.level_inv2);
				return true;
			}
		} else {
			new_level = -1;
			try {
				new_level = Integer.parseInt(str);
				// Only levels 1 to 99 are accepted; -1 marks text that cannot be parsed or is out
				// of range.
				if (new_level <= 0 || new_level >= 100)
					new_level = -1;
			} catch (NumberFormatException ex) {
				;
			}
			if (new_level < 0) {
				if (pause)
					show_error_pause(R.string.level_inv3);
				else
					show_error(R.string.level_inv1);
				return true;
			}
		}
		// Both values are saved together as one packed integer when either has changed.
		if (new_battery != params.battery || new_level != params.level) {
			SharedPreferences.Editor edit = prefs.edit();
			params.battery = new_battery;
			params.level = new_level;
			edit.putInt("battery", new_level | (new_battery ? 256 : 0));
			edit.commit();
		}
		return false;
	}

	//**************************************************************************************************

	private void draw_colors() {
		// Draws the preview into colors_bmp: the background colour, a frame and two nested
		// circles, all scaled by density.
		Canvas canvas = new Canvas(colors_bmp);
		Paint paint;
		int color_back = params.color[0];

		canvas.drawColor(color_back);
		paint = new Paint();
		paint.setAntiAlias(false);
		int color;
		// The frame colour follows the same rule as frame_color, with the theme background sum
		// wb_int and the preview's background colour eb_int.
		int eb_int = Color.red(color_back) + Color.green(color_back) + Color.blue(color_back);
		if (wb_int < 382 && eb_int < 382) //	屁文字が乗るとstrokeの色の変化が解らないので脳内で補う
			color = 0xffffffff;
		else if (wb_int > 382 && eb_int > 382)
			color = 0xff000000;
		else {
			int min, max;
			if (wb_int < eb_int) {
				min = wb_int; max = eb_int;
			} else {
				min = eb_int; max = wb_int;
			}
			if (min > 191)   // = 3 * 256 * 0.25
				color = 0xff000000;
			else if (max < 573)   // = 3 * 256 * 0.75
				color = 0xffffffff;
			else {
				color = 0xff808080;
			}
		}
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(scr_conf.density);
		float wh = scr_conf.density / 2f;
		// Inset by half the stroke width so the whole stroke stays inside the bitmap.
		canvas.drawRect(wh, wh, colors_bmp.getWidth() - wh, colors_bmp.getHeight() - wh, paint);

		paint.setAntiAlias(true);

		//	i=2が先(一番下)に描く
		float co1 = 7f * scr_conf.density;
		// The outer circle spans 7 to 35 dp, a 28 dp circle centred at 21 dp in the 42 dp bitmap,
		// filled with color[2] and outlined with color[1].
		float co2 = 35f * scr_conf.density;
		RectF rectf = new RectF(co1, co1, co2, co2);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(params.color[2]);
		canvas.drawOval(rectf, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(scr_conf.density);
		paint.setColor(params.color[1]);
		canvas.drawOval(rectf, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(params.color[3]);
		// The inner circle spans 15.96 to 26.04 dp, a 10.08 dp circle on the same centre at 21 dp,
		// filled with color[3].
		co1 = 15.96f * scr_conf.density;
		co2 = 26.04f * scr_conf.density;
		canvas.drawOval(new RectF(co1, co1, co2, co2), paint);
	}

	//**************************************************************************************************

	private void show_error(int id_msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.err);
		builder.setMessage(id_msg);
		builder.setPositiveButton(R.string.ok, null);
		error_dialog = builder.create();
		error_dialog.setOnDismissListener(dialog_dismiss_listener);
		error_dialog.show();
	}

	//----------------------------------------------------------------------------------------------

	private void show_error_pause(int id_msg) {
		// Shows the error as a centred, long toast with a custom view, used on pause instead of a
		// dialog.
		Toast toast = new Toast(getApplicationContext());
		View view = getLayoutInflater().inflate(R.layout.error_pause, null);
		TextView text = view.findViewById(R.id.text);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_alert);
		// decodeResource may return an immutable bitmap, and a Canvas needs a mutable copy to draw
		// on.
		bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		// MULTIPLY tints the icon with the opaque text colour, so it matches the message text.
		new Canvas(bmp).drawColor(text.getTextColors().getDefaultColor() | 0xff000000, PorterDuff.Mode.MULTIPLY);
		((ImageView)view.findViewById(R.id.icon)).setImageBitmap(bmp);
		text.setText(id_msg);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	//**************************************************************************************************
	//**************************************************************************************************

	private final class colors_ViewBinder implements SimpleAdapter.ViewBinder {
		@Override public boolean setViewValue(View view, Object data, String textRepresentation) {
			// Each case returns true to mark the view as bound; any other view id falls back to
			// the adapter's default binding.
			switch (view.getId()) {
			case R.id.part:
				((TextView)view).setText(id_part[(Integer)data]);
				((TextView)view).setWidth(colors_part_w);
				return true;
			case R.id.color: {
					GradientDrawable drw = (GradientDrawable)view.getBackground();
					// mutate keeps each row's colour and stroke changes on its own drawable rather
					// than on one shared by every row.
					drw.mutate();
					int color = params.color[(Integer)data];
					drw.setColor(color);
					// The frame colour is chosen against the activity background wb_int.
					drw.setStroke(density_int, frame_color(color, wb_int));
				}
				return true;
			case R.id.r:
				((TextView)view).setText(getString(R.string.r) + ":"
					+ Integer.toString(Color.red(params.color[(Integer)data]))
				);
				((TextView)view).setWidth(colors_r_w);
				return true;
			case R.id.g:
				((TextView)view).setText(getString(R.string.g) + ":"
					+ Integer.toString(Color.green(params.color[(Integer)data]))
				);
				((TextView)view).setWidth(colors_g_w);
				return true;
			case R.id.b:
				((TextView)view).setText(getString(R.string.b) + ":"
					+  Integer.toString(Color.blue(params.color[(Integer)data]))
				);
				((TextView)view).setWidth(colors_b_w);
				return true;
			}
			return false;
		}
	}

	//**************************************************************************************************

	private class colors_list_OnClickListener implements AdapterView.OnItemClickListener{
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// On the first click a hidden probe dialog is shown to find the title panel, so that
			// later picker dialogs can hide it.
			if (id_topPanel == 0) {
				AlertDialog.Builder b = new AlertDialog.Builder(Settings.this);
				View dummy = new TextView(Settings.this);
				b.setCustomTitle(dummy);
				AlertDialog dialog = b.create();
				Window window = dialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.gravity = Gravity.TOP | Gravity.LEFT;
				// Placing the dialog at x equal to the screen width with no layout limits puts it
				// off screen while it is shown.
				lp.x = scr_conf.width;
				lp.y = 0;
				window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				dialog.show();
				// The parent of the custom title view is taken as a title panel candidate when it
				// also contains the standard icon view.
				View view2 = (View)dummy.getParent();
				if (view2.findViewById(android.R.id.icon) != null) {
					//	非公開フィールドmMinHeightを調べてタイトル部分のViewを特定する
					try {
						// Reads View's non-public mMinHeight by reflection; any exception leaves
						// id_topPanel at 0, which then becomes -1.
						Field fld = View.class.getDeclaredField("mMinHeight");
						fld.setAccessible(true);
						if ((int)fld.get(view2) > 0)
							id_topPanel = view2.getId();
					} catch (Exception ex) {
						;
					}
				}
				if (id_topPanel == 0)
					id_topPanel = -1;	//	タイトル部分が見つからない場合
				dialog.dismiss();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);

			LinearLayout root = (LinearLayout)View.inflate(Settings.this, R.layout.picker, null);
			picker_picker = root.findViewById(R.id.picker);
			// Stores the clicked row index in pick_i_color and starts the picker on that row's
			// colour.
			picker_picker.setColor(params.color[pick_i_color = position]);
			picker_color = root.findViewById(R.id.color);
			picker_color_drw = (GradientDrawable)picker_color.getBackground();
			picker_color_drw.mutate();
			int color = params.color[position];
			picker_color_drw.setColor(color);
			// Before db_int is known the swatch stays invisible, because its frame colour cannot
			// be chosen yet.
			if (db_int < 0)
				picker_color.setVisibility(View.INVISIBLE);
			else
				picker_color_drw.setStroke(density_int, frame_color(color, db_int));
			picker_r = root.findViewById(R.id.r);
			picker_g = root.findViewById(R.id.g);
			picker_b = root.findViewById(R.id.b);
			// All three fields get the width measured for four zeros, then show the channel values
			// of the current colour.
			picker_r.setText("0000");
			picker_r.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int width = picker_r.getMeasuredWidth();
			picker_r.setWidth(width);
			picker_g.setWidth(width);
			picker_b.setWidth(width);
			picker_r.setText(Integer.toString(Color.red(color)));
			picker_g.setText(Integer.toString(Color.green(color)));
			picker_b.setText(Integer.toString(Color.blue(color)));
			picker_picker.setOnColorChangedListener(new picker_OnColorChangedListener());
			rgb_TextWatcher tw = new rgb_TextWatcher();
			picker_r.addTextChangedListener(tw);
			picker_g.addTextChangedListener(tw);
			picker_b.addTextChangedListener(tw);
			// A new dialog starts with all fields valid and no update in progress.
			picker_rgb_inv = 0;
			picker_flg = false;

			builder.setView(root);
			builder.setPositiveButton(R.string.ok, null);
			builder.setNegativeButton(R.string.can, null);
			picker_dialog = builder.create();

			Window window = picker_dialog.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			picker_dialog.setOnDismissListener(dialog_dismiss_listener);
			// Once shown, the OK button gets picker_ok_OnClickListener in place of the builder's
			// handler, so the dialog stays open while the input is invalid.
			picker_dialog.show();
			//	AlertDialogのPositiveButtonはshow()後でないと有効にならない
			window.getDecorView().findViewById(android.R.id.button1).setOnClickListener(new picker_ok_OnClickListener());
			if (id_topPanel > 0) {
				//	タイトルなどを非表示にする
				window.getDecorView().findViewById(id_topPanel).setVisibility(View.GONE);
			}
			// Only done for the first dialog: the theme background is used, or the colour at the
			// centre of the nine-patch background two levels above the layout root when there is
			// one.
			if (db_int < 0) {
				int bg = 0;
				Context context = picker_dialog.getContext();
				TypedValue tv = new TypedValue();
				if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true)) {
					bg = context.getResources().getColor(tv.resourceId);
					View view2 = (View)root.getParent();
					if (view2 != null) {
						View view3 = (View)view2.getParent();
						if (view3 != null) {
							Drawable dr = view3.getBackground();
							if (dr != null && dr instanceof NinePatchDrawable) {
								int width2 = dr.getIntrinsicWidth();
								int height = dr.getIntrinsicHeight();
								Bitmap bmp = Bitmap.createBitmap(width2, height, Bitmap.Config.ARGB_8888);
								dr.setBounds(0, 0, width2, height);
								dr.draw(new Canvas(bmp));
								//	背景画像の中央の色を取る
								bg = bmp.getPixel(width2 >> 1, height >> 1);
							}
						}
					}
				}
				// Once db_int is set, the swatch gets its frame and becomes visible, and later
				// dialogs reuse the value.
				db_int = Color.red(bg) + Color.green(bg) + Color.blue(bg);
				picker_color_drw.setStroke(density_int, frame_color(color, db_int));
				picker_color.setVisibility(View.VISIBLE);
			}
		}
	}

	//**************************************************************************************************

	private class picker_OnColorChangedListener implements ColorPickerView.OnColorChangedListener {
		/**
		 * Called when the picker's colour changes; the swatch is always updated, but the R/G/B
		 * fields only when the text watcher did not cause the change.
		 */
		@Override public void colorChanged(int color) {
			picker_color_drw.setColor(color);
			picker_color_drw.setStroke(density_int, frame_color(color, db_int));
			picker_color.invalidate();
			// picker_flg stays true while the fields are set, so rgb_TextWatcher returns early and
			// does not set the picker again.
			if (!picker_flg) {
				picker_flg = true;
				picker_r.setText(Integer.toString(Color.red(color)));
				picker_g.setText(Integer.toString(Color.green(color)));
				picker_b.setText(Integer.toString(Color.blue(color)));
				picker_flg = false;
				picker_rgb_inv = 0;
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	private class picker_ok_OnClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			int id;
			// 0 saves the colour; 1, 2 and 4 name a single bad field, and any mix of bits gets the
			// general message.
			switch (picker_rgb_inv) {
			case 0:
				params.color[pick_i_color] = picker_picker.getColor();
				draw_colors();
				colors_img.invalidate();
				colors_adapter.notifyDataSetChanged();
				picker_dialog.dismiss();
				SharedPreferences.Editor edit = prefs.edit();
				// For example, saving row 2 writes the key "color_2".
				edit.putInt("color_" + Integer.toString(pick_i_color), params.color[pick_i_color]);
				edit.commit();
				return;
			case 1:
				id = R.string.r_inv;
				break;
			case 2:
				id = R.string.g_inv;
				break;
			case 4:
				id = R.string.b_inv;
				break;
			default:
				id = R.string.rgb_inv;
				break;
			}
			show_error(id);
		}
	}

	//----------------------------------------------------------------------------------------------

	private class rgb_TextWatcher implements TextWatcher {

		@Override public void afterTextChanged(Editable s) {
			;
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			;
		}

		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

			int R, G, B;
			// Text set by the picker's listener is skipped here, so the two listeners do not loop.
			if (picker_flg)
				return;
			// All three bits start set and are cleared for each field that holds a number from 0
			// to 255. For example, "300", "10" and "" leave 5 and preview the colour (0, 10, 0).
			picker_rgb_inv = 7;
			try {
				R = Integer.parseInt(picker_r.getText().toString().trim());
				if (R >= 0 && R <= 255)
					picker_rgb_inv &= ~1;
				else
					R = 0;
			} catch (NumberFormatException ex) {
				R = 0;
			}
			try {
				G = Integer.parseInt(picker_g.getText().toString().trim());
				if (G >= 0 && G <= 255)
					picker_rgb_inv &= ~2;
				else
					G = 0;
			} catch (NumberFormatException ex) {
				G = 0;
			}
			try {
				B = Integer.parseInt(picker_b.getText().toString().trim());
				if (B >= 0 && B <= 255)
					picker_rgb_inv &= ~4;
				else
					B = 0;
			} catch (NumberFormatException ex) {
				B = 0;
			}
			// The flag stops colorChanged from rewriting the fields the user is typing in and from
			// clearing picker_rgb_inv.
			picker_flg = true;
			picker_picker.setColor(R, G, B);
			picker_flg = false;
		}
	}

	//**************************************************************************************************
	//**************************************************************************************************

	private class dialog_OnDismissListener implements DialogInterface.OnDismissListener {
		/**
		 * The dialog is compared by identity, so only the reference to the dialog that closed is
		 * set to null.
		 */
		@Override public void onDismiss(DialogInterface dialog) {
			//	閉じたダイアログの参照をクリアする
			if (dialog == picker_dialog)
				picker_dialog = null;
			else if(dialog == error_dialog)
				error_dialog = null;
		}
	}

	//----------------------------------------------------------------------------------------------

	private final static int[] id_part = { R.string.back, R.string.rim, R.string.sclera, R.string.iris };

	//**************************************************************************************************
	//**************************************************************************************************

	public final static class Main extends ScrollView {

		//**********************************************************************************************

		public Main(Context cont, AttributeSet attr) {
			super(cont, attr);
		}

		//----------------------------------------------------------------------------------------------

		@Override public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
			// Sets dis_scroll only for the length of the super call, so EditDS fields refuse focus
			// only during the scroll view's own request in touch mode.
			Settings settings = (Settings)getContext();
			settings.dis_scroll = isInTouchMode();
			boolean rslt = super.requestFocus(direction, previouslyFocusedRect);
			settings.dis_scroll = false;
			return rslt;
		}
	}

	//**************************************************************************************************
	//**************************************************************************************************

	public final static class EditDS extends EditText {

		//**********************************************************************************************

		public EditDS(Context cont, AttributeSet attr) {
			super(cont, attr);
		}

		//----------------------------------------------------------------------------------------------

		@Override public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
			//	Mainがタッチモードでフォーカスを要求している間は受け付けない
			return ((Settings)getContext()).dis_scroll ? false : super.requestFocus(direction, previouslyFocusedRect);
		}
	}

	//**************************************************************************************************
	//**************************************************************************************************

	private class n_eyes_OnFocusChangeListener implements View.OnFocusChangeListener {

		//**********************************************************************************************

		@Override public void onFocusChange(View v, boolean hasFocus) {
			// On an invalid value, check_n_eyes has already shown an error, and focus is returned
			// to the field in touch mode.
			if (!hasFocus && check_n_eyes(false)) {
				//	値が不正な時はフォーカスを戻す
				if (n_eyes.isInTouchMode()) {
					// Posted so the new focus request runs after the current focus change has
					// finished.
					n_eyes.post(new Runnable() {
						@Override public void run() {
							n_eyes.requestFocus();
							n_eyes.requestRectangleOnScreen(new Rect(0, 0, 0, n_eyes.getHeight()));
						}});
				}
			}
		}
	}

	//**************************************************************************************************
	//**************************************************************************************************

	private class level_OnFocusChangeListener implements View.OnFocusChangeListener {

		//**********************************************************************************************

		@Override public void onFocusChange(View v, boolean hasFocus) {
			// Same handling as the n_eyes listener: an invalid level shows an error, and a posted
			// request returns focus and scrolls the field into view.
			if (!hasFocus && check_level(false)) {
				if (n_eyes.isInTouchMode()) {
					level.post(new Runnable() {
						@Override public void run() {
							level.requestFocus();
							level.requestRectangleOnScreen(new Rect(0, 0, 0, level.getHeight()));
						}});
				}
			}
		}
	}

	//**************************************************************************************************
}

//**************************************************************************************************
