package com.pelrero.iptv.zappa.common.net.msg;

public class KeyCmd extends BaseCmd {
	
	int key;
	
	public KeyCmd(String value1, int value2) {
		super(value1, CmdId.KEY_ID, false);
		key = value2;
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
