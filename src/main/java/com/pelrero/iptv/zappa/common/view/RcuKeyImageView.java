/*
 * An ImageView that sizes itself to its drawable's intrinsic size times scale, whatever the
 * parent's measure specs ask.
 */
package com.pelrero.iptv.zappa.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class RcuKeyImageView extends ImageView{
	
	private float scale = 1.0f;
	private String name;

	public RcuKeyImageView(Context context) {
		super(context);
	}
	
	/**
	 * A drawable must be set before measuring; the casts truncate, so scale 1.5 on a drawable 25
	 * pixels wide gives 37.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    Drawable drawable = getDrawable();
	    int nativeHeight = drawable.getIntrinsicHeight();
		int nativeWidth = drawable.getIntrinsicWidth();
		int newWidth = (int) (nativeWidth * scale);
		int newHeight = (int) (nativeHeight * scale);
	    setMeasuredDimension(newWidth, newHeight);
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setName(String name) {
		this.name = name;
	}
}
