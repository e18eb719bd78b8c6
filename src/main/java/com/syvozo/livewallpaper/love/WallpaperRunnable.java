/*
 * Runs one drawFrame call on the held wallpaper engine each time it is executed.
 */
package com.syvozo.livewallpaper.love;

class WallpaperRunnable implements Runnable {

	final LoveWallpaperService.LoveEngine engine;

	WallpaperRunnable(LoveWallpaperService.LoveEngine engine) {
		this.engine = engine;
	}

	public void run() {
		engine.drawFrame();
	}
}
