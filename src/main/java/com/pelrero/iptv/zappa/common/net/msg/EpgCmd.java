/*
 * EPG command whose body names the requested channels, wrapped in the callback when one is given.
 */
package com.pelrero.iptv.zappa.common.net.msg;

public class EpgCmd extends BaseCmd {
	
	String channels;
	
	public EpgCmd(String mac, String channels) {
		super(mac, CmdId.EPG_ID, false);
		this.channels = channels;
		body = true;
	}
	
	@Override
	public String getJson(String callback) {
		String result;
		
		// A null channel string is sent as "*"; any other value is inserted as is, inside quotes.
		if (channels == null)
			result = "{\"channels\":\"*\"}";
		else
			result = "{\"channels\":\""+channels+"\"}";
		if (callback.length() > 0)
			result = callback+"("+result+")";
		return result;
	}

}
