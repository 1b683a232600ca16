/*
 * Channel command whose body is {"channel":"N"} with the number quoted as a string, wrapped as
 * callback(...) when a callback is given.
 */
package com.pelrero.iptv.zappa.common.net.msg;

public class ChannelCmd extends BaseCmd {
        int channel;
  
        public ChannelCmd(String mac, int channel) {
                super(mac, CmdId.CHANNEL_ID, false);
                this.channel = channel;
                // Set after super, which received false, so the resend count stays 0.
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
