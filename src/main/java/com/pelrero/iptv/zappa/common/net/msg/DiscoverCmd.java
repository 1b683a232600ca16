/*
 * Discovery command with no body, so RemoteHandler answers it with 204; its JSON would be the
 * default empty object.
 */
package com.pelrero.iptv.zappa.common.net.msg;

public class DiscoverCmd extends BaseCmd {

	public DiscoverCmd(String mac) {
		super(mac, CmdId.DISCOVER_ID, false);
	}
        
}
