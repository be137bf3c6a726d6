/*
 * Holds state shared across screens for as long as the app process lives: one bitmap, a file path,
 * a URI, and opacity, contrast and brightness values starting at 100, 50 and 50. Activities reach
 * it by casting getApplicationContext(). Both bitmap accessor pairs use the same field, so setting
 * the background bitmap also replaces the plain one.
 */
package aboutweb.net.editbackground;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class Global extends Application {

	private String filepath;
	private Bitmap bitmap;
	private float opacity = 100,contrast=50,brightness = 50;
	Uri myUri;
	
	
	public Uri getMyUri() {
		return myUri;
	}

	public void setMyUri(Uri myUri) {
		this.myUri = myUri;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap_background() {
		return bitmap;
	}

	public void setBitmap_background(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	
	public String getfile_path() {
		return filepath;
	}

	public void setfile_path(String filepath) {
		this.filepath = filepath;
	}

	public float getBrightness() {
		return brightness;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	public float getcontrast() {
		return contrast;
	}

	public void setcontrast(float contrast) {
		this.contrast = contrast;
	}
	
	/**
	 * Returns the display scale factor relative to 160 dpi, so a 320 dpi screen gives 2.0 and 10
	 * dp spans 20 pixels.
	 */
	public static float getDensity(Context c) {
		return c.getResources().getDisplayMetrics().density;
	}
}
