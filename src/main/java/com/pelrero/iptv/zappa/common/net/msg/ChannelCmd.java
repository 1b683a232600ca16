package com.pelrero.iptv.zappa.common.net.msg;

public class ChannelCmd extends BaseCmd {
        int channel;
  
        public ChannelCmd(String value1, int value2) {
                super(value1, CmdId.CHANNEL_ID, false);
                channel = value2;
                body = true;
        }
        
	@Override
	public String getJson(String callback) {
		String result = "{\"channel\":\""+channel+"\"}";
		if (callback.length() > 0)
			result = callback+"("+result+")";
		return result;
	}
        
}
