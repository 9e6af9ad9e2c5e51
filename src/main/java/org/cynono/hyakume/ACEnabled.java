/*
 * On every broadcast it receives, it enables this package's SettingsAC component if the current
 * live wallpaper comes from this package, and disables it otherwise.
 */
package org.cynono.hyakume;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * ライブ壁紙アプリケーションが適用されたときにACを有効化・無効化する。
 *
 */
public final class ACEnabled extends BroadcastReceiver {
	/** このパッケージ名 */
	final static String PACKAGE= "org.cynono.hyakume";

	@Override
	public void onReceive(Context context, Intent intent) {
		/* ライブ壁紙アプリケーションが適用されているかを調べて、ACを有効化・無効化する。 */
		WallpaperInfo wi= WallpaperManager.getInstance(context).getWallpaperInfo();
		// A static wallpaper gives null info; DONT_KILL_APP keeps the running process alive while
		// the setting changes.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(PACKAGE, PACKAGE+".SettingsAC"),
			(wi == null || !wi.getPackageName().equals(PACKAGE))? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
			PackageManager.DONT_KILL_APP);
	}
}
