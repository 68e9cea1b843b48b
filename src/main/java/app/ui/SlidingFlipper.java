/*
 * Keeps a stack of child views in a ViewFlipper: pushView slides a new page in from the right, and
 * popView slides the top page out to the right. Only the in-animations carry animationListener,
 * which clears the animating flag and tells FlipperPage children to pause or resume once the slide
 * ends. While animating is set, touches are intercepted and back presses are swallowed. Otherwise
 * back goes first to the top page when there are at least two children, then to isBackHandled,
 * then to the ActionCallback.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import app.util.ActionCallback;

/**
 * ViewFlipper实现了滑动动画的效果
 */
public class SlidingFlipper extends ViewFlipper {
	private TranslateAnimation slideInFromRight;
    private TranslateAnimation slideInFromLeft;
    private TranslateAnimation slideOutToRight;
    private TranslateAnimation slideOutToLeft;

    /**
     * These are callbacks a child view may implement to follow its place in the stack; the
     * instanceof checks skip plain views.
     */
    public interface FlipperPage {
        void onPaused();

        void onResumed();

        void onRemoved();
        
        public void onBackPressed();
    }
	
	/**
	 * forward is read here, so pushView or popView must set it before the slide ends; both set it
	 * right after starting the flip.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			animating = false;
			setInAnimation(null);
			setOutAnimation(null);
			if (getChildCount()>0) {
				// After a push, the page now second from the top is paused and the new top is
				// resumed; after a pop, only the new top is resumed.
				if(forward && getChildCount()>1){
					View v = getChildAt(getChildCount()-2);
					if(v != null && v instanceof FlipperPage){
						((FlipperPage)v).onPaused();
					}
					View v2 = getChildAt(getChildCount()-1);
					if(v2 != null && v2 instanceof FlipperPage){
						((FlipperPage)v2).onResumed();
					}
				}else if(!forward && getChildCount()>0){
					View v2 = getChildAt(getChildCount()-1);
					if(v2 != null && v2 instanceof FlipperPage){
						((FlipperPage)v2).onResumed();
					}
				}
			}
		}
		
		public void onAnimationRepeat(Animation animation) {			
		}
		public void onAnimationStart(Animation animation) {
			animating = true;			
		}
	};
	private boolean forward;
	private boolean animating;
	public ActionCallback listener;
	public Handler handler = new Handler();	
	public SlidingFlipper(Context context, ActionCallback listener) {
		super(context);
		this.listener = listener;
		// Turning off split motion events keeps one multi-touch gesture from reaching two pages at
		// once.
		setMotionEventSplittingEnabled(false);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Being focusable and focused lets key events, including back, reach dispatchKeyEvent.
		requestFocus();
		
		// Each slide moves a full view width over 400 ms. Only the two in-animations get the
		// listener, so one end callback fires per flip.
		slideInFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, +0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
		slideInFromLeft.setDuration(400);
		slideInFromLeft.setAnimationListener(animationListener);
        slideInFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, +1.0f,
                Animation.RELATIVE_TO_SELF, +0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        slideInFromRight.setDuration(400);
        slideInFromRight.setAnimationListener(animationListener);
        slideOutToLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        slideOutToLeft.setDuration(400);
        slideOutToRight = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, +1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        slideOutToRight.setDuration(400);
	}
	
    public boolean pushView(View v) {
    	if (getCurrentView() == v) {
    		return false;
    	}
		// The flag is set before the flip starts so that touches and back presses are blocked from
		// the moment of the call. Pushing the view that is already current returns false and
		// changes nothing.
		animating = true;
		addView(v);
		setInAnimation(slideInFromRight);
		setOutAnimation(slideOutToLeft);
		showNext();
		forward = true;
		return true;
    }

    public boolean popView(View v) {
    	if (getCurrentView() == v) {
    		// Only the current top view can be popped. showPrevious runs before removeView so the
    		// slide-out plays on v while the previous child comes in.
    		animating = true;
    		setInAnimation(slideInFromLeft);
    		setOutAnimation(slideOutToRight);
    		showPrevious();
    		removeView(v);
			forward = false;
			// onRemoved goes to the view that is on top after the removal, not to v.
			if (getChildCount()>0) {
				View view = getChildAt(getChildCount()-1);
				if(view != null && view instanceof FlipperPage){
					((FlipperPage)view).onRemoved();
				}
			}
    		return true;
    	}
    	else { return false; }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        boolean handled = super.dispatchKeyEvent(ev);

        if (!handled && ev.getAction() == KeyEvent.ACTION_UP && ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	// A back press during a slide is consumed but has no effect.
        	if (animating) {
        		return true;
        	}
            // let the top page handle back first
        	if (getChildCount()>1) {
        		View view = getChildAt(getChildCount()-1);
        		if (view instanceof FlipperPage) {
        			((FlipperPage) view).onBackPressed();
        			return true;
        		}
        	}
            // isBackHandled returns false in this class, so the listener is called if there is
            // one. Without a listener the event is reported as unhandled and passes up.
            if (isBackHandled()) {
              return true;
            } else if(listener == null){
                return false;
            }else {
                listener.onAction();
                return true;
            }
        }

        return handled;
    }
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true while animating sends the gesture to this view's own onTouchEvent, so no
		// child sees it.
		if (animating) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
    public boolean isBackHandled(){
        return false;
    }
}
