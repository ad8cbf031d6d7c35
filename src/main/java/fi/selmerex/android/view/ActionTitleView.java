/*
 * A RelativeLayout that holds two adapter-backed children side by side and slides them
 * horizontally as a pager-style scroll reports position and offset. setAdapter must come first;
 * setCurrentView then creates or rebinds the children for a position and the one after it, tagging
 * each with its adapter position. move reads those tags to find which child shows which position,
 * rebinds a child when its tag is stale, and sets both children's margins so they scroll together.
 * onSizeChanged hides both children and posts a delayed reset of their widths and margins.
 */
package fi.selmerex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.RelativeLayout;

public class ActionTitleView extends RelativeLayout {

	private final String TAG = "ActionTitleView";
	private Adapter adapter;
	private View firstView;
	private View secondView;
	private int width;
	private int currentPosition = 0;

	/**
	 * Places the first child at margin 0 and the second exactly one width to the left, off screen,
	 * then shows both again after onSizeChanged hid them.
	 */
	private Runnable sizeChange = new Runnable() {

		@Override
		public void run() {
			LayoutParams firstParams = (LayoutParams) firstView.getLayoutParams();
			firstParams.width = width;
			firstParams.setMargins(0, 0, 0, 0);
			firstParams.addRule(ALIGN_PARENT_LEFT);
			firstView.setLayoutParams(firstParams);
			firstView.setVisibility(View.VISIBLE);

			LayoutParams secondParams = (LayoutParams) secondView.getLayoutParams();
			secondParams.width = width;
			secondParams.setMargins(-width, 0, 0, 0);
			secondParams.addRule(ALIGN_PARENT_LEFT);
			secondView.setLayoutParams(secondParams);
			secondView.setVisibility(View.VISIBLE);

		}
	};

	public ActionTitleView(Context context) {
		super(context);
	}

	public ActionTitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ActionTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public View getSelectedView() {
		return firstView;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void addView(View child) {
		// Removing first means adding a view that is already a child of this layout does not add
		// it twice.
		removeView(child);
		super.addView(child);
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public View getPreviousView() {
		return secondView;
	}

	public void setCurrentView(int position) {
		// The second child gets the following position; with 3 items and position 2, setSecondView
		// wraps it to 0.
		setFirstView(position);
		setSecondView(position + 1);
	}

	private void setFirstView(int position) {
		if (adapter != null) {
			int pos = position % adapter.getCount();

			// Only the first call adds the view to the layout; later calls hand the existing view
			// to the adapter to rebind.
			boolean isNewView = firstView == null;

			firstView = adapter.getView(pos, firstView, this);

			if (isNewView) {
				addView(firstView);

				LayoutParams firstParams = (LayoutParams) firstView.getLayoutParams();
				// Starts the child one width to the left; before layout getWidth() is 0, so the
				// margin is 0 until sizeChange runs.
				firstParams.setMargins(-getWidth(), 0, 0, 0);
				firstView.setLayoutParams(firstParams);
			}

			// The tag holds the adapter position and is what move and getCurrentViewOrder compare
			// against.
			firstView.setTag(pos);
		}
	}

	private void setSecondView(int position) {
		if (adapter != null) {
			int pos = position % adapter.getCount();

			boolean isNewView = secondView == null;

			secondView = adapter.getView(pos, secondView, this);

			if (isNewView) {
				addView(secondView);

				LayoutParams secondParams = (LayoutParams) secondView.getLayoutParams();
				secondParams.setMargins(0, 0, 0, 0);
				secondView.setLayoutParams(secondParams);
			}

			secondView.setTag(pos);

		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		width = w;

		getLayoutParams().width = LayoutParams.MATCH_PARENT;

		// Both children are hidden until the delayed reset applies margins for the new width;
		// removeCallbacks leaves at most one reset pending, and none is posted if the size is
		// unchanged.
		if (firstView != null && secondView != null) {
			firstView.setVisibility(View.INVISIBLE);
			secondView.setVisibility(View.INVISIBLE);

			removeCallbacks(sizeChange);
			if (w != oldw || h != oldh) {
				postDelayed(sizeChange, 100);
			}
		}
	}

	/**
	 * 
	 * Moves second view margin according to first view position
	 * 
	 * @param position
	 *            of first view
	 * @param offset
	 */
	public void move(int position, float offset) {

		if (firstView != null && secondView != null) {
			
			// With width 400 and offset 0.25, difference is 300, so the leading child's margin
			// becomes -100 and the following child's 300.
			int difference = (int) (width * (1 - offset));

			position = position % adapter.getCount();

			View[] viewOrder = getCurrentViewOrder(position);

			// A child whose tag differs from the wanted position is rebound, so the two children
			// can swap roles without being re-added.
			if ( ((Integer)viewOrder[0].getTag()).intValue() != position) {
				setView(viewOrder[0], position);
			}

			if ( ((Integer)viewOrder[1].getTag()).intValue() != next(position)) {
				setView(viewOrder[1], next(position));
			}

			viewMove(viewOrder[0],(LayoutParams) viewOrder[0].getLayoutParams(), difference - width, width);

			viewMove(viewOrder[1],(LayoutParams) viewOrder[1].getLayoutParams(), difference, width);

		}
	}

	/**
	 * Get current view order to prevent views and adapters swapping
	 */
	private View[] getCurrentViewOrder(int pos) {
		// Puts the child showing pos first; if neither shows it, the child whose left margin is
		// nearer zero (more of it on screen) leads, e.g. margins -100 and 300 choose the first.
		View[] views;
		
		if (((Integer)firstView.getTag()).intValue() == pos) {
			views = new View[] { firstView, secondView };
		} else if (((Integer)secondView.getTag()).intValue() == pos) {
			views = new View[] { secondView, firstView };
		} else {
			// TODO: what if ViewPager is reverse?
			LayoutParams firstParams = (LayoutParams) firstView.getLayoutParams();
			LayoutParams secondParams = (LayoutParams) secondView.getLayoutParams();

			if (Math.abs(firstParams.leftMargin) <= Math.abs(secondParams.leftMargin)) {
				views = new View[] { firstView, secondView };
			} else {
				views = new View[] { secondView, firstView };
			}
		}
		return views;
	}

	/**
	 * Get next position
	 * 
	 * @param pos
	 *            of current view
	 * 
	 * @return next position or 0 if ran out of indexes
	 */
	private int next(int pos) {

		// Wraps past the last item, so with 3 items position 2 is followed by 0.
		return (pos + 1 >= adapter.getCount()) ? 0 : pos + 1;
	}

	/**
	 * Move view
	 * 
	 * @param params
	 *            of view
	 * @param margin
	 * @param width
	 */
	private void viewMove(View v, LayoutParams params, int margin, int width) {

		params.width = width;
		params.leftMargin = margin;
		// Right margin mirrors the left one, e.g. left -100 gives right 100, so the margins sum to
		// zero and the view keeps its full width while shifting.
		params.rightMargin = -margin;
		v.setLayoutParams(params);
	}

	/**
	 * Set View to views layout
	 * 
	 * @param v
	 *            view
	 * @param position
	 *            of data
	 */
	private void setView(View v, int position) {
		// Wraps the position the same way as setFirstView before asking the adapter to rebind the
		// view.
		position = position % adapter.getCount();
		v = adapter.getView(position, v, this);
		v.setTag(position);
	}

}
