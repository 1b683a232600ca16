/*
 * Builds channel icon drawables and sets the selected or unselected background on grid cells.
 * ChannelGridAdapter uses it while binding and selecting cells.
 */
package com.pelrero.iptv.zappa.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.pelrero.iptv.zappa.common.ChannelIconServiceProxy;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.model.Channel;

public class ChannelImageHelper {
    private static String TAG = ChannelImageHelper.class.getName();
	Context context;
	private Resources resources;
	private ChannelIconServiceProxy channelIconService;

	public ChannelImageHelper(Context context, ChannelIconServiceProxy channelIconService) {
		this.context = context;
		resources = context.getResources();
		this.channelIconService = channelIconService;
	}
	
	/**
	 * Id 0 gets the bundled media drawable. Every other id gets the bitmap from
	 * channelIconService. Both are inset by 10 pixels.
	 */
	public Drawable createChannelImage(Channel channel) { 
		long id = channel.getId();
		Drawable imgNormal = null;
		if (id == 0) {
	    	int padding = 10;
	    	imgNormal = new InsetDrawable(resources.getDrawable(R.drawable.media), padding);
		} else {
			if (!channelIconService.isUpdated(id))
			    imgNormal = new InsetDrawable(new BitmapDrawable(channelIconService.getIconResource(id)), 10);
			else
			    imgNormal = new InsetDrawable(new BitmapDrawable(channelIconService.getIconResource(id)), 10);
		}
		return imgNormal;
	}
	
	public void modifyChannelViewSelectedState(View view, boolean selected) {
	    // Only LinearLayout views are recoloured, with one color resource when selected and
	    // another when not. A null view or any other type is only logged.
	    if (view != null && view instanceof LinearLayout) {
            view.setBackgroundColor(context.getResources().getColor(selected ? R.color.telia_warm_orange : R.color.icon_gray_b));  
        } else {
            Log.d(TAG, "Unknown type");
        }
	}
}
