/*
 * A page indicator that draws one filled bar, one page-count-th of the view width, whose left edge
 * follows scroll progress. onPageScrolled turns position plus offset into a fraction of the width,
 * setPosition turns that fraction into a pixel margin kept inside the view, and onSizeChanged
 * recomputes the bar width and reapplies the last fraction. count starts at 2.
 */
package fi.selmerex.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import fi.selmerex.android.R;

public class PositionView extends View {
	private double count = 2;
	private double previousPosition = 0;
	private int barWidth = 0;
	private int leftMargin = 0;
	private Paint paint = new Paint();

	public PositionView(Context context) {
		super(context);
		setIndicatorColor(R.color.qvik_purple);
	}
	
	public PositionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndicatorColor(R.color.qvik_purple);
	}
	
	public PositionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setIndicatorColor(R.color.qvik_purple);
	}
	
	public void setIndicatorColor(int colorResId){
		// The argument is a color resource id, not a color value.
		paint.setColor(getResources().getColor(colorResId));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// With width 300 and count 3, the bar is 100 pixels wide.
		barWidth = (int) (w / count);

		setPosition(previousPosition);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int right = leftMargin + barWidth;
		
		canvas.drawRect(leftMargin, 0, right, canvas.getHeight(), paint);
	}
	
	/**
	 * Set position count
	 * 
	 * @param count of positions
	 */
	public void setCount(double count){
		this.count = count;
		// Before layout getWidth() is 0, so the bar stays 0 wide until onSizeChanged recomputes
		// it.
		this.barWidth = (int) (getWidth() / this.count);
	}

	/**
	 * On Page scrolled handler function
	 * Count of views must be set
	 * 	see {@link #setCount(double)}
	 * 
	 * 
	 * @param position
	 * @param offset
	 */
	public void onPageScrolled(int position, float offset){
		// Position 1 with offset 0.5 and count 4 gives 0.375; at width 400 setPosition turns that
		// into a left margin of 150.
		double place = (position + offset) / count;
		setPosition(place);
	}
	
	/**
	 * Set position used, when resizing
	 * 
	 * @param place
	 */
	public void setPosition(double place){
		previousPosition = place;
		leftMargin = (int) (getWidth() * place);
		// Keeps the bar inside the view: at width 400 with a 100-pixel bar, any fraction above
		// 0.75 stops the margin at 300.
		if(leftMargin > getWidth() - barWidth){
			leftMargin = getWidth() - barWidth;
		}
		postInvalidate();
	}
}
