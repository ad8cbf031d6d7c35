package fi.selmerex.android.service.image;

import android.graphics.Bitmap;

/**
 * Simple interface for the listener.
 *
 */
public interface ImageServiceListener
{
	/**
	 * Callback for an image that was set
	 * 
	 * @param url Original URL to identify the image
	 * 
	 * @param image Bitmap of the resulting image, after possible custom 
	 * drawing etc.
	 * 
	 * @param index Original index given when setting up ImageService default
	 * image.
	 */
	public void imageReady(String url, Bitmap image, int index);
}
