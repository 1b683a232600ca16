/*
 * Standby command whose body is {"standby":"on"} or {"standby":"off"}, wrapped as callback(...)
 * when a callback is given.
 */
package com.pelrero.iptv.zappa.common.net.msg;

public class StandbyCmd extends BaseCmd {
	
	private boolean enable;
	
	public StandbyCmd(String mac, boolean enable) {
		super(mac, CmdId.STANDBY_ID, false);
		this.enable = enable;
		body = true;
	}
	
	@Override
	public String getJson(String callback) {
		String result = "{\"standby\":"+(enable ? "\"on\"" : "\"off\"")+"}";
		if (callback.length() > 0)
			result = callback+"("+result+")";
		return result;
	}

}
