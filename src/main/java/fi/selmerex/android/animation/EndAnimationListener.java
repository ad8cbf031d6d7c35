/*
 * On animation end, sets the view's visibility to endState, which defaults to GONE. The view is
 * held weakly so the listener does not keep it alive; if it has been collected, nothing happens.
 */
package fi.selmerex.android.animation;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

public class EndAnimationListener implements Animation.AnimationListener {
	private WeakReference<View> weakView;
	private int endState = View.GONE;

	
	public EndAnimationListener(View v) {
		weakView = new WeakReference<View>(v);
	}
	
	public EndAnimationListener(View v, int endState) {
		weakView = new WeakReference<View>(v);
		this.endState = endState;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if(weakView != null) {
			View v = weakView.get();
			if(v != null) {
				v.setVisibility(this.endState);
			}
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {}

}
