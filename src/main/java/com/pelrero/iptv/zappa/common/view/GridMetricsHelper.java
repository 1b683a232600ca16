/*
 * Computes an icon grid from the screen's display metrics: the column count, a square icon size,
 * the gaps between icons and the side margins that centre the row. One instance is shared as a
 * Guice singleton. Every getter calls mayInit, so the first activity to ask fixes the values for
 * all later callers.
 */
package com.pelrero.iptv.zappa.common.view;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.google.inject.Singleton;

@Singleton
public class GridMetricsHelper {
	
	private int height;
	private int width;
	
	private int iconH;
	private int iconW;
	private int iconMargin;
	
	private int leftMargin;
	private int rightMargin;
	public int getHeight(Activity activity) {
		mayInit(activity);
		return height;
	}
	public int getWidth(Activity activity) {
		mayInit(activity);
		return width;
	}

	public int getIconH(Activity activity) {
		mayInit(activity);
		return iconH;
	}

	public int getIconMargin(Activity activity) {
		mayInit(activity);
		return iconMargin;
	}

	public int getIconW(Activity activity) {
		mayInit(activity);
		return iconW;
	}

	private int noOfCols = 4;
	public int getNoOfCols(Activity activity) {
		mayInit(activity);
		return noOfCols;
	}
	private DisplayMetrics displayMetrics;
	private float scale;
	
	private boolean inited = false;
	/**
	 * inited is set before the work, so the metrics are read only once. Columns are 3 below 320 px
	 * of width, 4 up to 720 px and 5 above.
	 */
	private void mayInit(Activity activity) {
		if (inited) return;
		inited = true;
		
		displayMetrics = activity.getResources().getDisplayMetrics();
		scale = displayMetrics.density;
		noOfCols = (displayMetrics.widthPixels > 320) ? 4 : 3;

		height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
        if (displayMetrics.widthPixels < 320) {
			noOfCols = 3;
		} else if (displayMetrics.widthPixels <= 720) {
			noOfCols = 4;
		} else {
			noOfCols = 5;
		}
        
        // The width is split into 6*cols+1 units by integer division; each icon takes 5 units and
        // each gap about one. For example, width 480 gives 4 columns, unit 19, margin 9, icon 95,
        // icons plus gaps 434, and side margins of 23.
        double unit = width / (6*noOfCols+1);
        
        iconMargin = (int)(unit/2);
        iconW = iconH = (int)(5*unit);
        int totSpace = (noOfCols*iconW) + ((noOfCols-1)*iconMargin*2);
        leftMargin = rightMargin = (width - totSpace) / 2;
	}
	public int getLeftMargin(Activity activity) {
		mayInit(activity);
		return leftMargin;
	}
	public int getRightMargin(Activity activity) {
		mayInit(activity);
		return rightMargin;
	}
	public float getScale(Activity activity) {
		mayInit(activity);
		return scale;
	}
}
