package com.pelrero.iptv.zappa.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class RcyKeyImageView extends ImageView{
	
	private float scale = 1.0f;
	private String name;

	public RcyKeyImageView(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    Drawable values = getDrawable();
	    int nativeHeight = values.getIntrinsicHeight();
		int nativeWidth = values.getIntrinsicWidth();
		int newWidth = (int)((float) nativeWidth * scale);
		int newHeight = (int)((float) nativeHeight * scale);
	    setMeasuredDimension((int)((float) nativeWidth * scale), (int)((float) nativeHeight * scale));
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setName(String name) {
		this.name = name;
	}
}
