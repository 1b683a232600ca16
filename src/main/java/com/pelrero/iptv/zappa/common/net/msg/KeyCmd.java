/*
 * Key command whose body is {"key":"N"}, with the key code quoted as a string and wrapped in the
 * callback when one is given.
 */
package com.pelrero.iptv.zappa.common.net.msg;

public class KeyCmd extends BaseCmd {
	
	int key;
	
	public KeyCmd(String mac, int key) {
		super(mac, CmdId.KEY_ID, false);
		this.key = key;
		body = true;
	}
	
	@Override
	public String getJson(String callback) {
		String result = "{\"key\":\""+key+"\"}";
		if (callback.length() > 0)
			result = callback+"("+result+")";
		return result;
	}

}
