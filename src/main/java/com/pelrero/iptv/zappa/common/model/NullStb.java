package com.pelrero.iptv.zappa.common.model;

import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.IProgramGuideConsumer;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.event.StbOnlineEvent;

/**
 * Implementation of a NullStb. Used when no valid Stb exists
 */
@Singleton
public class NullStb extends Stb
{
	/**
	 * Tracks registration only; isOnline ignores it and always returns true.
	 */
	boolean online = false;
	boolean selected = false;
	String[] ids = {};
	String[] channels = {};

	@Override
	public void register()
	{
		if (!online) {
			online = true;
			eventBroker.publish(new StbOnlineEvent(online), false);
		}
	}


	@Override
	public void deRegister()
	{
		if (online) {
			online = false;
			eventBroker.publish(new StbOnlineEvent(online), false);
		}
	}


	@Override
	public void sendKey(int keycode)
	{
	}

	public void changeChannel(int progNo)
	{
	}


	@Override
	public boolean isVisible()
	{
		return false;
	}


	@Override
	public boolean isOnline()
	{
		return true;
	}


	@Override
	public void save(boolean onMyServer)
	{
	}


	@Override
	public void setSelected(boolean value)
	{
		selected = value;
	}


	@Override
	public boolean getSelected()
	{
		return selected;
	}


	public NullStb()
	{
		super(null);
		data = new StbData("Null");
		type = Type.Null;
		// An empty now-playing: no title, channel -1, times -1.
		nowPlaying = new NowPlaying();
	}


	@Override
	public void setRegisterState(RegistrationState state)
	{
	}


	@Override
	public boolean needConnectivity()
	{
		return false;
	}


	@Override
	public boolean getChannelList(IProgramGuideConsumer cb)
	{
		// false tells the caller no list will come, and cb is never called.
		return false;
	}


	@Override
	public boolean getProgramGuide(String channels, IProgramGuideConsumer cb)
	{
		return false;
	}


	@Override
	public void debug()
	{
		Log.d(TAG, "type=" + type);
	}


	@Override
	public void goOffline()
	{
		Log.d(TAG, "goOffline");
		deRegister();
	}


	@Override
	public void startRegisterThread()
	{
		Log.d(TAG, "startRegisterThread");
		register();
	}


}
