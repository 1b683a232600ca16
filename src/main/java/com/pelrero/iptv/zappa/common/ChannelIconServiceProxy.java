package com.pelrero.iptv.zappa.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;

/**
 * Channel icons: the drawable channelicon_<id> bundled with the app, or missingchicon for a
 * channel that has none. Decoded icons are kept for reuse.
 */
@Singleton
public class ChannelIconServiceProxy {

	private static final String TAG = "com.pelrero.iptv.zappa.common.ChannelIconServiceProxy";
	private ContextHelper contextHelper;
	private HashMap<Long, Bitmap> icons = new HashMap<Long, Bitmap>();

	@Inject
	public ChannelIconServiceProxy(ContextHelper contextHelper) {
		this.contextHelper = contextHelper;
	}

	public synchronized Bitmap getIconResource(long channelId) {
		Bitmap icon = icons.get(channelId);
		if (icon == null) {
			Resources resources = contextHelper.getContext().getResources();
			// 0 for a channel that R does not name: the app packs an icon for each one it does.
			int resource = resources.getIdentifier("channelicon_" + channelId, "drawable", contextHelper.getContext().getPackageName());
			if (resource == 0) {
				Log.d(TAG, "No icon for channel " + channelId);
				resource = R.drawable.missingchicon;
			}
			icon = BitmapFactory.decodeResource(resources, resource);
			icons.put(channelId, icon);
		}
		return icon;
	}

	/**
	 * Icons come only with the app, so none is ever updated after install.
	 */
	public boolean isUpdated(long channelId) {
		return false;
	}
}
