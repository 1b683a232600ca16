/*
 * Base outgoing command holding the id, sequence, target mac, ack flag, timestamp, a resend
 * counter and a hasBody flag. The default JSON is an empty object.
 */
package com.pelrero.iptv.zappa.common.net.msg;

public class BaseCmd {

	public int cmd;
    public int seq;
    public String mac;
    public boolean ack;
    public long timestamp;
    private int resend;
    protected boolean body = false;
    
    public BaseCmd(String mac, int id, boolean bodyPresent) {
    	
    	timestamp = 0;
    	
        cmd = id;
        seq = 0;
        this.mac = mac;
        ack = false;
        // true gives three resends, false gives none. Each subclass shown passes false.
        resend = bodyPresent ? 3 : 0;
    }
      
    public boolean resend() {
        // Post-decrement: starting from 3 this returns true three times, then false.
        return resend-- > 0;
    }
    
    public boolean hasBody() {
    	return body;
    }
    
    public String getJson(String callback) {
    	String result;
    	if (callback.length() > 0)
    		result = callback+"({})";
    	else
    		result = callback+"{}";
    	return result;
    }
    
}
