package com.pelrero.iptv.zappa.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.pelrero.iptv.zappa.common.Log;

/**
 * Shows the remote skin as its background and maps touches to keys through the RcuKeyHandler.
 */
public class FullScreenRcuView extends View {

	private static final String TAG = "com.pelrero.iptv.zappa.common.view.FullScreenRcuView";
	
	/**
	 * Reference width for key coordinates. The measured width divided by this gives the scale,
	 * e.g. 720 / 480 = 1.5.
	 */
	public static int RCU_WIDTH = 480;
	
	boolean scaled = false;
	RcuKeyHandler keyHandler;
	private Context context;
	private Drawable remoteImage;
	private RcuKeyHandler.Key key;
	int height = 0, offset = 0;
	private Float scale = 0f;
	private int skinId =-1 ;
	
	/**
	 * constructor
	 * @param context
	 */
	public FullScreenRcuView(Context context, int id, RcuKeyHandler keyHandler) {
		super(context);
		this.keyHandler = keyHandler;
		this.context = context;
		// skinId starts at -1, so the first call loads the drawable.
		setSkin(id);
		key = this.keyHandler.getNullKey();
	}
	
	/**
	 * Changes the skin drawable if it differs from the current one.
	 * @param id drawable id
	 */
	public void setSkin(int id) {
		try {
			// The same id skips reloading.
			if (skinId != id) {
				skinId = id;
				
				remoteImage = context.getResources().getDrawable(id);
				setBackgroundDrawable(remoteImage);
			}
		} catch (Resources.NotFoundException e) {
			// skinId is already updated, so a later call with the same id does not retry.
			Log.e(TAG, "Got exception", e);
		}
	}
	
	/**
	 * Releases the background drawable and held references.
	 */
	public void clear() {
		// After this, measuring or touching the view throws, because keyHandler is null.
		setBackgroundDrawable(null);
		context = null;
		remoteImage = null;
		keyHandler = null;
	}
	
	
	/**
	 * Maps the touch position to a key on press and resets it on release or cancel.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		
		int action = ev.getAction();
		
		if (action == MotionEvent.ACTION_DOWN) {
			int x = (int)ev.getX();
			int y = (int)ev.getY();
			// The key is fixed on press and held until release or cancel; moves do not change it.
			key = keyHandler.getKey(x, y);
		} 
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			key = keyHandler.getNullKey();
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Measures Full screen rcu's view size
	 * on active skin 
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec,
	                               int heightMeasureSpec) {
	        int width = MeasureSpec.getSize(widthMeasureSpec);
	        // Keeps the drawable's aspect ratio; the height spec is ignored. E.g. an 800x480 image
	        // at width 720 gives 1200.
	        height = (width * remoteImage.getIntrinsicHeight()) / remoteImage.getIntrinsicWidth();
	        setMeasuredDimension(width, height);
	        
	        scale = (float)width / (float)RCU_WIDTH;
	        keyHandler.setScale(scale);
	}
	
	public RcuKeyHandler.Key getKey() {
		return key;
	}

	public RcuKeyHandler getKeyHandler() {
		return keyHandler;
	}
	
	/**
	 * computes vertical offset for fullscreen rcu by view height and zapp height
	 * @param zappHeight
	 */
	public int getOffset(int zappHeight) {
		// Computed once and cached, so later zappHeight values are ignored. E.g. height 1200,
		// zappHeight 200 gives 600 - 100 - 70 = 430.
		if (offset == 0) {
			offset = (height / 2) - (zappHeight / 2) - 70;
		}
		
		return offset;
	}
}
