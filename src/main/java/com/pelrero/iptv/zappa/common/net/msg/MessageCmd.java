package com.pelrero.iptv.zappa.common.net.msg;

public class MessageCmd extends BaseCmd {
	
	String message;
	
	public MessageCmd(String value1, String value2) {
		super(value1, CmdId.MSG_ID, false);
		message = value2;
		body = true;
	}
	
	@Override
	public String getJson(String callback) {
		String result = "{\"message\":\""+message+"\"}";
		if (callback.length() > 0)
			result = callback+"("+result+")";
		return result;
	}

}
