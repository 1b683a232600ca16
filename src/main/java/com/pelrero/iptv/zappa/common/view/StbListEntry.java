/*
 * Builds one inventory row for a box and acts on touches by their horizontal position: the right
 * part toggles the selection and the left part asks the listener to open the box. A selection
 * change is written to the box, reported to stbSelector, saved, and then passed to the listener.
 */
package com.pelrero.iptv.zappa.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.StbSelector;
import com.pelrero.iptv.zappa.common.model.IStb;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.model.StbData;

public class StbListEntry  implements View.OnTouchListener {

	IStb stb;
	StbData data;
	StbSelector stbSelector;
	Context context;
	/**
	 * First set to the online/offline dot and then to the check icon; the final value, the check
	 * icon, is the one onTouch and updateSelected change.
	 */
	ImageView imageView;
	/**
	 * Touch thresholds in pixels, worked out from the row width on the first touch; 0 means not
	 * yet known.
	 */
	private int selectXmin = 0;
	private int openXMax = 0;
	StbSelectedListener listener;

	public StbListEntry(IStb stb,
			Context context, StbSelector stbSelector) {
		this.stb = stb;
		data = stb.getData();
		this.context = context;
		this.stbSelector = stbSelector;
	}

	public IStb getStb() {
		return stb;
	}

	public View getView(ViewGroup parent) {
		RelativeLayout row = (RelativeLayout) LayoutInflater.from(context)
				.inflate(R.layout.listitem_stb_inventory, parent, false);
		String firstLineText = data.getDescription();
		// An empty description falls back to the box type, so the first line is not blank.
		if (firstLineText.length() == 0)
			firstLineText = data.getType();
				
		imageView = (ImageView) row.findViewById(R.id.firstLineImage);
		imageView.setImageResource(stb.isVisible() ? R.drawable.circle_online : R.drawable.circle_offline);
		
		TextView firstLine = (TextView) row.findViewById(R.id.firstLine);
		firstLine.setText(firstLineText);
		TextView secondLine = (TextView) row.findViewById(R.id.secondLine);

		secondLine.setText(context.getResources().getString(R.string.details_code) + ": " + data.getCode());
		imageView = (ImageView) row.findViewById(R.id.image);
		imageView.setImageResource(data.getSelected() ? R.drawable.check : R.drawable.uncheck);
		row.setOnTouchListener(this);
		return row;
	}

	public void setOnSelectedListener(StbSelectedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		boolean retValue = false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) (ev.getX());
			
			// The measured width is only known once the row is laid out, so the thresholds are
			// computed on touch. If either one works out to 0, they are computed again on the next
			// touch.
			if (selectXmin == 0 || openXMax == 0) {
				// For a 480 px row, x above 408 toggles the selection and x below 192 opens the
				// box; touches in between return false and are left to other handlers.
				selectXmin = (int) (v.getMeasuredWidth() * 0.85);
				openXMax = (int) (v.getMeasuredWidth() * 0.4);
			}
			if ( x > selectXmin ) {
				// The icon is read back from data after the toggle, then the selector is notified
				// and the box saved before the listener hears of it.
				stb.setSelected(!data.getSelected());					
				imageView.setImageResource(data.getSelected() ? R.drawable.check : R.drawable.uncheck);
				stbSelector.stbSelectedChanged(stb);
				((Stb)stb).save(false);
				if (listener != null )
					listener.onSelectedChanged(stb);
				retValue = true;
			} else if (x < openXMax) {
				retValue = true;
				//open activity
				if (listener != null)
					listener.onOpen(stb);
			}			
		}
		return retValue;
	}
	public static interface StbSelectedListener {
		public void onOpen(IStb stb);
		public void onSelectedChanged(IStb stb);
	}

	/**
	 * getView must have run first, because imageView is assigned there.
	 */
	public void updateSelected() {
		imageView.setImageResource(stb.getData().getSelected() ? R.drawable.check : R.drawable.uncheck);		
	}
	
}
