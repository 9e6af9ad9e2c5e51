/*
 * Stand-in for the part of Android's wallpaper system that Robolectric lacks. It gives one engine a
 * surface whose canvas draws into a Bitmap (frame), creates the engine on it, shows or hides it,
 * hands it touches and detaches it, in the order the system does.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.util.ReflectionHelpers;

public final class WallpaperHost implements SurfaceHolder {
	public final Bitmap frame;
	private final WallpaperService.Engine engine;

	public WallpaperHost(WallpaperService.Engine engine, int width, int height) {
		this.engine = engine;
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public void attach() {
		engine.onCreate(this);
		engine.onSurfaceCreated(this);
		engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, frame.getWidth(), frame.getHeight());
	}

	/** Engine.isVisible() answers the field that only the system's attach sets. */
	public void show(boolean visible) {
		ReflectionHelpers.setField(engine, "mReportedVisible", visible);
		engine.onVisibilityChanged(visible);
	}

	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		engine.onTouchEvent(event);
		event.recycle();
	}

	public void detach() {
		if (engine.isVisible())
			show(false);
		engine.onSurfaceDestroyed(this);
		engine.onDestroy();
	}

	@Override public Canvas lockCanvas() {
		return new Canvas(frame);
	}

	@Override public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Override public void unlockCanvasAndPost(Canvas canvas) {
	}

	@Override public Rect getSurfaceFrame() {
		return new Rect(0, 0, frame.getWidth(), frame.getHeight());
	}

	@Override public Surface getSurface() {
		return null;
	}

	@Override public boolean isCreating() {
		return false;
	}

	@Override public void addCallback(Callback callback) {
	}

	@Override public void removeCallback(Callback callback) {
	}

	@Override public void setType(int type) {
	}

	@Override public void setFixedSize(int width, int height) {
	}

	@Override public void setSizeFromLayout() {
	}

	@Override public void setFormat(int format) {
	}

	@Override public void setKeepScreenOn(boolean screenOn) {
	}
}
