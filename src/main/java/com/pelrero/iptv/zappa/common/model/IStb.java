/*
 * Operations every set-top box model offers: registration and online state, key, channel and
 * message commands, standby, selection, visibility, and access to its data, type and now-playing
 * information.
 */
package com.pelrero.iptv.zappa.common.model;

/**
 * Interface for the Stb Class
 * 
 */
public interface IStb
{
	void register();


	void startRegisterThread();


	void deRegister();


	void save(boolean onMyServer);


	void sendKey(int keycode);

	void changeChannel(int progNo);


	void sendMessage(String message);


	void standbyRequest(boolean standby);


	boolean getStandby();


	StbData getData();


	void setSelected(boolean state);


	boolean getSelected();


	boolean isVisible();


	Stb.Type getType();


	boolean isOnline();


	NowPlaying getNowPlaying();
	
	void debug();
	
	void goOffline();

}
