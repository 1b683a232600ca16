package com.pelrero.iptv.zappa.common.net.msg;

public class StandbyCmd extends BaseCmd {
	
	private boolean enable;
	
	public StandbyCmd(String value, boolean value2) {
		super(value, CmdId.STANDBY_ID, false);
		enable = value2;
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
