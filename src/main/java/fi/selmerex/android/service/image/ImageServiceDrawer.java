/*
 * draw makes a blank ARGB_8888 bitmap the size of the source and lets a CustomDrawInterface paint
 * onto its canvas. It returns that new bitmap, or the source unchanged if the drawer returns null.
 * roundCornersInterfaceBuilder supplies one such drawer, which clips to a rounded rectangle.
 */
package fi.selmerex.android.service.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Pre-implemented methods for common styling of the images
 * 
 *
 */
public class ImageServiceDrawer 
{
	
	public static CustomDrawInterface roundCornersInterfaceBuilder(Context ctx, float corner) 
	{
		// corner is in density-independent units, e.g. 8 at density 2.0 gives a 16-pixel radius.
		final float rounding =	corner * 
								ctx.getResources().getDisplayMetrics().density;
		
		return new CustomDrawInterface() {

			@Override
			public Canvas drawToImage(Canvas c, Bitmap image, float width, float height) 
            {
				Path clip = new Path();

				clip.addRoundRect(new RectF(0, 0, width, height), rounding, 
					rounding, Path.Direction.CW);
				// Clipping before drawBitmap keeps the corners outside the rounded rectangle
				// transparent in the result.
				c.clipPath(clip);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				c.drawBitmap(image, 0, 0, paint);
				
				return c;
			}
		};
	}
	
	public static Bitmap draw(Bitmap image, CustomDrawInterface drawInterface) 
	{

		float width = image.getWidth();
		float height = image.getHeight();
		Bitmap bitmapResult = Bitmap.createBitmap((int) width, (int) height, 
						Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmapResult);
		
		c = drawInterface.drawToImage(c, image, width, height);
		
		if (c != null) {
			c.save();
			image = bitmapResult;
		}
		
		return image;
	}
}
