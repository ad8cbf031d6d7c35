/*
 * Slides a search header above a ListView up and down in step with the list's scrolling. The
 * constructor registers the holder as the list's scroll listener. During a finger drag, onScroll
 * moves the header directly. When the drag ends, onScrollStateChanged either lets the header
 * follow the list near the top or snaps a half-shown header fully open or closed. Snapping runs as
 * a timed loop on a WorkService thread, which posts each translation to the main thread. The
 * animating flag, shared by both threads, blocks direct moves until the snap finishes. Subclasses
 * must set topPadding and searchLayoutHeight, which both start at 0.
 */
package fi.quatelor.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import fi.selmerex.android.service.work.WorkService;
import fi.selmerex.android.util.QvikValues;

public abstract class ListSearchViewHolder implements OnScrollListener{
	private final String TAG = "ListSearchPositioner";
	private final WorkService ws = WorkService.getInstance();
	protected final View searchLayout;
	public final ListView list;
	private boolean animating = false;
	protected int topPadding, searchLayoutHeight;
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private float startY = 0;
	private float verticalMove = 0;
	/**
	 * Estimated pixel offset of the list, -1 until the first state change that finds a visible
	 * child.
	 */
	float scroll = -1;
	/** Handler for UI thread. */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Replaces any scroll listener already set on the list.
	 */
	public ListSearchViewHolder(ListView list, View searchLayout) {
		this.searchLayout = searchLayout;
		this.list = list;
		this.list.setOnScrollListener(this);
	}
	
    /**
     * Does nothing while a snap is already running. The duration scales with the distance measured
     * in header heights. For example, moving from -50 to 0 with a height of 100 takes half of
     * ANIMATION_DURATION. Progress is squared, so the motion starts slowly and speeds up.
     */
    private void animateSearchMove(final int target) {
    	if (!this.animating) {
        	final int startPosition = (int) searchLayout.getTranslationY();
    		this.animating = true;
    		ws.postWork(new Runnable() {
    			public void run() {
    				long startTime = System.currentTimeMillis();
    				long currentTime = System.currentTimeMillis();
    				float move = 0;
    				float distance = (startPosition - target) / (float) searchLayoutHeight;
    				long timeSinceStart = 0;
    				float animatingLength = QvikValues.ANIMATION_DURATION * Math.abs(distance);
    				Log.d(TAG, "Animating for: " + animatingLength);
    				while (timeSinceStart < animatingLength) {
    					timeSinceStart = currentTime - startTime;
    					float percent = timeSinceStart / animatingLength;
    					float easedProgress = (float) Math.pow(percent, 2);
    					move = (1 - easedProgress) * startPosition + easedProgress * target;
    					Log.d(TAG, "move: " + move);
    					final float finalSearchMove = move;
        	    					    				
    	    			handler.post(new Runnable() {
    	    				public void run() {
    							searchLayout.setTranslationY(finalSearchMove);
    	    				}
    	    			});
    					
                    	try {
        					Thread.sleep(QvikValues.THREAD_SLEEP);
        				} 
        				catch (InterruptedException e) {
        					e.printStackTrace();
        				}
                    	currentTime = System.currentTimeMillis();
    				}

					// Sets the exact target and clears animating on the main thread, after every
					// frame already posted has been applied.
					handler.post(new Runnable() {
						public void run() {
							searchLayout.setTranslationY(target);
							animating = false;
						}
					});
    			}
    		});
    	}
    }
    
    /**
     * The offset is -top of the first child plus first visible position times that child's height
     * plus topPadding, which assumes equal row heights. For example, position 2, height 80, top
     * -30 and padding 0 give 190.
     */
    public void onScrollStateChanged(final AbsListView view, int scrollState) {
    	View c = view.getChildAt(0);
    	if (c != null) {
            scroll = -c.getTop()
            + view.getFirstVisiblePosition() * c.getHeight() + topPadding;
    	}
        if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
        	// Remembers where the drag started, so onScroll can move the header by the distance
        	// dragged since then.
        	this.startY = scroll;                            
    	}
    	else {
            if (scroll < searchLayoutHeight) {
            	verticalMove = -scroll;
            	moveSearchLayout();
            }
            else {
            	finishSearchLayoutMove();
            }
    	}
        // Stored so that onScroll reacts only while a finger is dragging.
        this.scrollState = scrollState;
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	View c = view.getChildAt(0);
    	if (c != null) {
            int scrolly = -c.getTop()
            + view.getFirstVisiblePosition() * c.getHeight() + topPadding;
    		if (this.scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
    			// Near the top the header tracks the list exactly. Farther down it moves by the
    			// distance from startY, and scrolling 30 px further gives -30. The result is
    			// clamped to plus or minus the header height.
    			if (topPadding + scrolly < searchLayoutHeight) {
    				verticalMove = -scrolly;
    			}
    			else {
    				verticalMove = -(scrolly - startY);
    			}
				
    			if (verticalMove < -searchLayoutHeight) {
        			verticalMove = -searchLayoutHeight;
        		}
    			else if (verticalMove > searchLayoutHeight) {
        			verticalMove = searchLayoutHeight;
        		}
            	moveSearchLayout();
    		}
    	}
    }
    
    /**
     * Acts only when the header is partly visible. A positive last move opens it, a negative one
     * closes it, and zero leaves it as it is. The extra 1 pixel puts it past fully hidden, so the
     * next check finds position >= height and skips.
     */
    private void finishSearchLayoutMove() {
    	Context c = this.searchLayout.getContext();
    	float position = Math.abs(this.searchLayout.getTranslationY());
    	if (c != null &&
		position != 0 && 
		position < this.searchLayoutHeight) {
        	if (this.verticalMove > 0) {
        		Log.d(TAG, "OPEN");
        		animateSearchMove(0);
        	}
        	else if(this.verticalMove < 0){
        		Log.d(TAG, "CLOSE");
        		animateSearchMove(-(this.searchLayoutHeight + 1));
        	}
    	}
    }
    
    private void moveSearchLayout() {
    	// Skipped during a snap, so direct moves and the animation don't both set the translation.
    	if (!this.animating) {
        	float currentPosition = searchLayout.getTranslationY();
        	float move = verticalMove;
        	if (verticalMove < -searchLayoutHeight) {	
        		return;
        	}
        	else if(verticalMove > 0) {
        		if(verticalMove > searchLayoutHeight) {
        			return;
        		}
        		
        		// Scrolling back up lowers the header from hidden by the amount moved, and only in
        		// the revealing direction. For example, height 100 and move 30 give -70.
        		move = verticalMove - searchLayoutHeight;
        		if(currentPosition > move) {
        			return;
        		}
        		searchLayout.setTranslationY(move);
        	}
        	else {
        		// Moving upward applies only if it raises the header, or while the list is near
        		// the top, where the header follows the list exactly.
        		if(currentPosition >= verticalMove || scroll <= searchLayoutHeight + topPadding) {
        			searchLayout.setTranslationY(move);
        		}
        	}
    	}
	}
}
