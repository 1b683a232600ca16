package com.pelrero.iptv.zappa.common.net.msg;

public class DiscoverCmd extends BaseCmd {

	public DiscoverCmd(String value) {
		super(value, CmdId.DISCOVER_ID, false);
	}
        
}
