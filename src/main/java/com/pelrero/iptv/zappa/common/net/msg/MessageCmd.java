/*
 * Text message command whose body is {"message":"..."}, wrapped in the callback when one is given.
 */
package com.pelrero.iptv.zappa.common.net.msg;

public class MessageCmd extends BaseCmd {
	
	String message;
	
	public MessageCmd(String mac, String message) {
		super(mac, CmdId.MSG_ID, false);
		this.message = message;
		body = true;
	}
	
	@Override
	public String getJson(String callback) {
		// The text is inserted without escaping, so it must contain no double quote or backslash
		// for the output to stay well formed.
		String result = "{\"message\":\""+message+"\"}";
		if (callback.length() > 0)
			result = callback+"("+result+")";
		return result;
	}

}
