/*
 * Command with the REGISTER_ID code whose body tells the box listen false and remove true for this
 * device's GUID. It sets hasBody after super, so its resend count stays 0.
 */
package com.pelrero.iptv.zappa.common.net.msg;

import com.google.inject.Inject;
import com.pelrero.iptv.zappa.common.model.Device;
import com.pelrero.iptv.zappa.common.model.User;

public class DeRegisterCmd extends BaseCmd {

        User user;
        Device device;
        Boolean listen;
        
        @Inject
        public DeRegisterCmd(String mac, Device device, User user) {
                super(mac, CmdId.REGISTER_ID, false);
                body = true;
                this.device = device;
                this.user = user;
        }
	
        @Override
        public String getJson(String callback) {
                // The local body shadows the inherited flag. Keys are unquoted, so the output is a
                // JavaScript object literal, for example {listen: false,remove: true,guid: "G"},
                // or cb({...}) with a callback.
                String body = "";
                body += "listen: false,";
                body += "remove: true,";
                body += "guid: \"" + device.getGUID() + "\"";
                if (callback.length() > 0)
                        body = callback + "({"+ body +"})";
                else
                        body = "{"+ body +"}";
                return body;
        }

}
