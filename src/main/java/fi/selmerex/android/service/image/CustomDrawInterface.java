package fi.selmerex.android.service.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Interface for drawing custom bitmaps. An instance can be sent to ImageService 
 * for modifying the image of the original setImage() calls.
 *
 */
public interface CustomDrawInterface
{
	/**
	 * implement drawing here
	 * 
	 * @param c Canvas instance to write to
	 * @param image Original image 
	 * @param width Width of the receiving image view. 
	 * @param height Height of the receiving image view. 
	 * @return Canvas Finished canvas object
	 */
	public Canvas drawToImage(Canvas c, Bitmap image, float width, float height);
}
