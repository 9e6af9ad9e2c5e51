/*
 * Draws a hue ring around a saturation/value square and turns touches on either into an opaque RGB
 * color. Hue is held as a sextant Hi (0 to 5) plus a step Hf (0 to 255, stored reversed in odd
 * sextants); value and saturation are held as the largest and smallest channel, max and min, with
 * their ratio S. set_color derives these fields from RGB, while onTouchEvent derives them from
 * touch points and rebuilds RGB from them. onLayout sets the radius and sizes that drawing and
 * touch tests both rely on. Every change of the selected color is passed to the optional listener,
 * and the color and hue survive state saving.
 */
package org.cynono.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelXorXfermode;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

/**
 * カラーピッカー
 *
 */
public final class ColorPickerView extends View {
	/** 選択色 */
	private int sel_color= 0;
	/** HSV色相ピッカー用カラー */
	private int H_color;
	/** HSV色相割合 */
	private int Hi;
	/**
	 * The hue position on a 0 to 1530 scale is Hi*255 plus Hf in even sextants or plus 255-Hf in
	 * odd ones, so Hf is always the middle channel of H_color.
	 */
	private int Hf;
	/** HSV彩度・明度 */
	private int min;
	/**
	 * max is the value (0 to 255) and min the smallest channel; S is (max-min)/max and keeps its
	 * last value when max is 0.
	 */
	private int max;
	private float S;

	/** ウィジットサイズ・パディング */
	private int size;
	private int PaddingLeft;
	private int PaddingTop;

	/** HSV色相・彩度・明度ピッカー用描画サイズ・シェーダ */
	private int H_width;
	/**
	 * SV_size is half the side of the square, and V_shader fades from white at the square's top to
	 * black at its bottom.
	 */
	private int SV_size;
	private LinearGradient V_shader;
	/** マーカー用サイズ */
	private int mark_r;
	/** HSV色相・彩度・明度ピッカー用ペイント */
	private Paint H_paint;
	private Paint SV_paint;
	/** マーカー用ペイント */
	private Paint mark_paint;

	/** 選択色が変化したときのリスナー */
	private OnColorChangedListener listener= null;
	/** 選択中のピッカー */
	private static final int PICKER_NONE= 0;
	private static final int PICKER_H= 1;
	private static final int PICKER_SV= 2;
	/**
	 * Set on ACTION_DOWN to the picker that was hit and cleared on ACTION_UP; moves in between
	 * update only that picker.
	 */
	private int tracking= PICKER_NONE;

	/**
	 * コンストラクタ
	 *
	 * @param context Context
	 * @param attrs 属性
	 */
	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		/* 属性からカラーを取得し、変数を初期化する。 */
		setColor(attrs.getAttributeIntValue(null, "color", 0xff000000));

		/* HSV色相ピッカー用ペイントを初期化する。 */
		H_paint= new Paint();
		H_paint.setAntiAlias(true);
		// The colors run red, yellow, green, cyan, blue, magenta and back to red, the same order
		// as the sextants of Hi.
		H_paint.setShader(new SweepGradient(0, 0, new int[] { 0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffff00ff, 0xffff0000 }, null));
		H_paint.setStyle(Paint.Style.STROKE);

		/* HSV彩度・明度ピッカー用ペイントを初期化する。 */
		SV_paint= new Paint();
		SV_paint.setStyle(Paint.Style.FILL);

		/* マーカー用ペイントを初期化する。 */
		mark_paint= new Paint();
		mark_paint.setAntiAlias(true);
		mark_paint.setStyle(Paint.Style.STROKE);
		/* XORモードを利用して、カラーピッカーの色が選択中の色に依存しないようにする。 */
		mark_paint.setXfermode(new PixelXorXfermode(0));
		mark_paint.setColor(0xff808080);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the smaller of the suggested content width and height as a square side, then adds
		// the padding back and lets the parent's specs resolve each side.
		int w= getSuggestedMinimumWidth()-(getPaddingLeft()+getPaddingRight());
		if (w < 0) w= 0;
		int h= getSuggestedMinimumHeight()-(getPaddingTop()+getPaddingBottom());
		if (h < 0) h= 0;
		h= Math.min(w, h);
		w= h;
		setMeasuredDimension(
			resolveSize(w+(getPaddingLeft()+getPaddingRight()), widthMeasureSpec),
			resolveSize(h+(getPaddingTop()+getPaddingBottom()), heightMeasureSpec)
		);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w= (right-left)-((PaddingLeft= getPaddingLeft())+getPaddingRight());
		int h= (bottom-top)-((PaddingTop= getPaddingTop())+getPaddingBottom());
		// size is the outer ring radius, half the smaller content side.
		size= Math.min(w, h)>>1;
		if (size < 0) size= 0;

		/* HSV色相ピッカー描画サイズを算出してペイントをセットする。 */
		H_width= size/3;
		H_paint.setStrokeWidth(H_width);

		/* HSV彩度・明度ピッカー描画サイズを算出してシェーダを作成する。 */
		SV_size= ((int)((size-H_width)/1.4142137f))-(size/12);
		V_shader= new LinearGradient(0, -SV_size, 0, SV_size, 0xffffffff, 0xff000000, Shader.TileMode.REPEAT);

		/* マーカーサイズを算出してペイントをセットする。 */
		mark_paint.setStrokeWidth(getResources().getDisplayMetrics().density);
		mark_r= size>>5;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Before layout, or when the content area is empty, there is nothing to draw.
		if (size == 0) return;

		/* ウィジットサイズ・パディング分オフセットする。 */
		canvas.translate(PaddingLeft+size, PaddingTop+size);

		/* HSV色相ピッカーを算出して描画する。 */
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// SweepGradient starts at three o'clock; turning it back 90 degrees puts red at the top,
		// where the marker and touch angles start counting clockwise.
		canvas.rotate(-90, 0, 0);
		// The stroke is centered on the path, so a radius of size less half the width fills the
		// band from size-H_width out to size.
		float r= size-(H_width/2f);
		canvas.drawOval(new RectF(-r, -r, r, r), H_paint);
		canvas.restore();

		/* HSV色相ピッカーマーカーを算出して描画する。 */
		float a= ((Hi*255)+(((Hi & 1) == 0)? Hf : (255-Hf)))/765f*((float)Math.PI);
		canvas.drawCircle((size-(H_width>>1))*FloatMath.sin(a), -(size-(H_width>>1))*FloatMath.cos(a), mark_r, mark_paint);

		/* HSV彩度・明度ピッカーを算出して描画する。 */
		SV_paint.setShader(new ComposeShader(new LinearGradient(-SV_size, 0, SV_size, 0, 0xffffffff, H_color, Shader.TileMode.REPEAT), V_shader, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(-SV_size, -SV_size, SV_size, SV_size, SV_paint);

		/* HSV彩度・明度ピッカーマーカーを算出して描画する。 */
		float x, y;
		// For black the marker goes to the bottom-left corner, whatever S still holds.
		if (max == 0) {
			x= -SV_size;
			y=  SV_size;
		} else {
			// S maps left to right, and value maps bottom (0) to top (255).
			x= (S*(SV_size<<1))-SV_size;
			y= SV_size-(max*(SV_size<<1)/255f);
		}
		canvas.drawCircle(x, y, mark_r, mark_paint);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		/* 選択色を保持する。 */
		ss.color= sel_color;
		/* HSVの色相を保持する。 */
		ss.Hi= Hi;
		ss.Hf= Hf;

		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss= (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		/* 選択色を復元する。 */
		set_color(ss.color);
		/* HSVの色相を復元する。 */
		Hi= ss.Hi;
		Hf= ss.Hf;
		/* HSV彩度・明度ピッカーの色を、マーカーと同じ位置の色相から復元する。 */
		H_color= Color.HSVToColor(new float[] { ((Hi*255)+(((Hi & 1) == 0)? Hf : (255-Hf)))*360f/1530f, 1f, 1f });
	}

	/**
	 * 選択色を取得する。
	 *
	 * @return 色
	 */
	public int getColor() {
		return sel_color;
	}

	/**
	 * 赤色を取得する。
	 *
	 * @return 赤 0～255
	 */
	public int getRed() {
		return Color.red(sel_color);
	}

	/**
	 * 緑色を取得する。
	 *
	 * @return 緑 0～255
	 */
	public int getGreen() {
		return Color.green(sel_color);
	}

	/**
	 * 青色を取得する。
	 *
	 * @return 青 0～255
	 */
	public int getBlue() {
		return Color.blue(sel_color);
	}

	/**
	 * 色を設定する。
	 *
	 * @param color 色
	 */
	public void setColor(int color) {
		// Forces full alpha so every stored color is opaque.
		set_color(color|0xff000000);
	}

	/**
	 * RGBを指定して色を設定する。
	 *
	 * @param red 赤 0～255
	 * @param green 緑 0～255
	 * @param blue 青 0～255
	 */
	public void setColor(int red, int green, int blue) {
		set_color(Color.rgb(red, green, blue));
	}

	private void set_color(int color) {
		if (color != sel_color) {
			sel_color= color;

			/* 最大最小RGB及び最大RGBを算出する。 */
			int R= Color.red(sel_color);
			int G= Color.green(sel_color);
			int B= Color.blue(sel_color);
			// The dominant channel picks an even sextant (red 0, green 2, blue 4); on ties green
			// and blue win over red, except that red tied with blue stays in sextant 0.
			min= max= R;
			Hi= 0;
			if (G >= max) { max= G; Hi= 2; }
			if (B >= max) { max= B; Hi= 4; }
			if (R == max && B == max) Hi= 0;
			if (G < min) min= G;
			if (B < min) min= B;
			int d= max-min;
			if (max > 0) S= ((float)d)/max;

			/* 中間RGBを算出する。 */
			int mid;
			// Grays carry no hue, so the ring color is reset to red.
			if (d == 0) {
				Hf= 0;
				H_color= 0xffff0000;
			} else {
				// The middle channel decides whether the hue lies before or after the dominant
				// channel's sextant; e.g. R 128, G 255, B 0 starts at 2, and B<R moves it to 1
				// with mid R.
				switch (Hi) {
				case 0:
					if (G < B) { Hi= 5; mid= B; }
					else mid= G;
					break;
				case 2:
					if (B < R) { Hi= 1; mid= R; }
					else mid= B;
					break;
				default:
					if (R < G) { Hi= 3; mid= G; }
					else mid= R;
				}
				// Hf is where the middle channel sits between min and max, scaled to 0 to 255; in
				// that example (128-0)*255/255 gives 128 and H_color rgb(128,255,0).
				Hf= Math.round(((mid-min)*255f)/d);

				/* HSV色相ピッカー用カラーを算出する。 */
				switch (Hi) {
				case 0:
					H_color= Color.rgb(255, Hf, 0);
					break;
				case 1:
					H_color= Color.rgb(Hf, 255, 0);
					break;
				case 2:
					H_color= Color.rgb(0, 255, Hf);
					break;
				case 3:
					H_color= Color.rgb(0, Hf, 255);
					break;
				case 4:
					H_color= Color.rgb(Hf, 0, 255);
					break;
				default:
					H_color= Color.rgb(255, 0, Hf);
				}
			}
			invalidate();

			/* 選択色が変化したことを通知する。 */
			if (listener != null) listener.colorChanged(sel_color);
		}
	}

	/**
	 * OnColorChangedListenerを設定する。
	 *
	 * @param listener 選択色が変化したときに呼び出すリスナー
	 */
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener= listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Moves the touch into the same center-origin frame that onDraw uses.
		float x= event.getX()-PaddingLeft-size;
		float y= event.getY()-PaddingTop-size;

		/* 現在の座標から操作中のピッカーが何か割り出す。 */
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// Squared distances avoid a square root: the ring is hit when the distance lies
			// between its inner radius size-H_width and its outer radius size.
			float r_= (x*x)+(y*y);
			int r1_= size*size;
			int r2_= size-H_width; r2_*= r2_;
			if (r_ <= r1_ && r_ >= r2_) {
				tracking= PICKER_H;
				break;
			}
			// The square gets a size/24 margin so touches just outside its edge still grab it;
			// returning false on a miss means the rest of the gesture is not delivered here.
			int l= SV_size+(size/24);
			if (Math.abs(x) <= l && Math.abs(y) <= l) {
				tracking= PICKER_SV;
				break;
			}
			return false;
		}
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			if (tracking == PICKER_NONE) return false;
			tracking= PICKER_NONE;
			return true;
		// Other actions are consumed without changing the tracked picker.
		default:
			return true;
		}

		/* 選択色が変化したかどうかを見極めるための変数。 */
		int color;

		switch (tracking) {
		case PICKER_H: {
			/* 中心位置でないかの判定を行って、中心にある場合は無視する。 */
			if (x == 0.0f && y == 0.0f) return true;

			/* HSV色相ピッカーを算出する。 */
			float f= (float)Math.atan2(x, -y)/((float)Math.PI)*765f;
			if (f < 0.0f) f+= 1530.0f;
			int H= Math.round(f);
			// A rounded 1530 gives Hi 6 with Hf 0, which the default branches treat as red.
			Hi= H/255;
			Hf= H%255;
			if ((Hi & 1) != 0) Hf= (255-Hf);
			switch (Hi) {
			case 0:
				H_color= Color.rgb(255, Hf, 0);
				break;
			case 1:
				H_color= Color.rgb(Hf, 255, 0);
				break;
			case 2:
				H_color= Color.rgb(0, 255, Hf);
				break;
			case 3:
				H_color= Color.rgb(0, Hf, 255);
				break;
			case 4:
				H_color= Color.rgb(Hf, 0, 255);
				break;
			default:
				H_color= Color.rgb(255, 0, Hf);
			}
			break; }
		case PICKER_SV:
			/* HSV彩度を算出する。 */
			if (x > SV_size) x= SV_size;
			if (x < -SV_size) x= -SV_size;
			// Saturation runs from 0 at the left edge to 1 at the right, and value from 0 at the
			// bottom edge to 255 at the top.
			S= (x+SV_size)/(SV_size<<1);

			/* HSV明度を算出する。 */
			if (y > SV_size) y= SV_size;
			if (y < -SV_size) y= -SV_size;
			max= Math.round(((SV_size-y)*255f)/(SV_size<<1));

			/* 最大最小RGB及び最大RGBを算出する。 */
			min= Math.round((1.0f-S)*max);
			if (max > 0) S= ((float)(max-min))/max;
			break;
		default:
			return false;
		}

		/* 算出した最大最小RGB及び最大RGBから画面に合わせて色を設定する。 */
		if (max == 0) color= 0xff000000;
		else {
			int R= max, G= max, B= max;
			if (S > 0.0f) {
				// mid equals min plus Hf/255 of the max-min span, since S*max is that span; e.g.
				// max 128, min 64 and Hf 128 give 96, so sextant 0 yields rgb(128,96,64).
				int mid= Math.round(max*(1.0f-((255-Hf)/255.0f)*S));
				switch (Hi) {
				case 0:
					G= mid; B= min;
					break;
				case 1:
					R= mid; B= min;
					break;
				case 2:
					R= min; B= mid;
					break;
				case 3:
					R= min; G= mid;
					break;
				case 4:
					R= mid; G= min;
					break;
				default:
					G= min; B= mid;
				}
			}
			color= Color.rgb(R, G, B);
		}
		// Redraws even when the color stays the same, because the hue ring color and its marker
		// may have moved.
		invalidate();

		/* 選択色が前回の選択色と異なっていた場合には、選択色を更新し、
		 * 選択色が変化したことを通知する。 */
		if (color != sel_color) {
			sel_color= color;
			if (listener != null) listener.colorChanged(sel_color);
		}
		return true;
	}

	/**
	 * 選択色が変化したときに呼び出されるリスナー
	 *
	 */
	public interface OnColorChangedListener {
		/**
		 * 選択色が変化したときに呼び出される。
		 *
		 * @param color 選択色
		 */
		void colorChanged(int color);
	}

	/**
	 * Keeps the color and ring position across state saving; the Parcel constructor must read in
	 * the order writeToParcel writes, which is color, Hi, then Hf after the superclass state.
	 */
	public static class SavedState extends BaseSavedState {
		/** 選択色 */
		int color;
		/** HSVの色相 */
		int Hi;
		int Hf;

		public SavedState(Parcel source) {
			super(source);
			color= source.readInt();
			Hi= source.readInt();
			Hf= source.readInt();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(color);
			dest.writeInt(Hi);
			dest.writeInt(Hf);
		}

		public static final Parcelable.Creator<SavedState> CREATOR= new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
