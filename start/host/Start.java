/*
 * The start: runs the app in its host here, Robolectric, with real drawing (mvn test -Dtest=Start).
 * It makes this wallpaper the current one as the chooser does, lets the system's part (WallpaperHost)
 * show one engine of HyakumeService for a second with a finger dragged across it, and writes the
 * frame to target/wallpaper.png; then opens Settings as the chooser's Settings button does and
 * writes its screen to target/settings.png.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

import org.cynono.hyakume.HyakumeService;
import org.cynono.hyakume.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
	@Test public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, HyakumeService.class));

		HyakumeService service = Robolectric.setupService(HyakumeService.class);
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		WallpaperHost host = new WallpaperHost(service.onCreateEngine(), dm.widthPixels, dm.heightPixels);
		host.attach();
		host.show(true);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int x = 0; x <= dm.widthPixels; x += dm.widthPixels / 8)
			host.touch(x == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, dm.heightPixels / 2f);
		shadowOf(Looper.getMainLooper()).idle();
		write(host.frame, "target/wallpaper.png");
		host.detach();
		service.onDestroy();

		Intent intent = new Intent(app, Settings.class).putExtra("android.service.wallpaper.PREVIEW_MODE", true);
		View screen = Robolectric.buildActivity(Settings.class, intent).setup().get().getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bmp));
		write(bmp, "target/settings.png");
	}

	private static void write(Bitmap bmp, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
