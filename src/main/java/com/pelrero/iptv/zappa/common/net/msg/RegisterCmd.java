/*
 * Registration command whose body gives the display name, icon, device name, listen true, cd true,
 * show "3" and the device GUID for the box. The name falls back to the device name when the user's
 * is empty. Keys are unquoted, so the result is a JavaScript object literal, optionally wrapped as
 * callback(...). It keeps its own resend counter, so it is resent up to three times even though
 * super receives false.
 */
package com.pelrero.iptv.zappa.common.net.msg;

import com.google.inject.Inject;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.model.Device;
import com.pelrero.iptv.zappa.common.model.User;

public class RegisterCmd extends BaseCmd {
	private static final String TAG = "com.pelrero.iptv.zappa.common.net.msg.RegisterCmd";
	User user;
	Device device;
	Boolean listen;
	/**
	 * Separate from BaseCmd's private counter, which is 0 here because super receives false.
	 */
	private int resend = 3;

	@Inject
	public RegisterCmd(String mac, Device device, User user) {
		super(mac, CmdId.REGISTER_ID, false);
		body = true;
		this.device = device;
		this.user = user;
	}

	@Override
	public String getJson(String callback) {
		// 512 is only the initial capacity; the builder grows if the fields are longer.
		StringBuilder body = new StringBuilder(512);
		boolean jsonp = callback.length() > 0;

		if (jsonp) {
			body.append(callback);
			body.append("({");
		} else {
			body.append("{");
		}

		String name = user.getName();
		// getName must not return null; only an empty name triggers the fallback.
		if (name.length() == 0) {
			// fall back to the device name when the user has none
			name = device.getDevice();
		}

		body.append("name: \"");
		body.append(name);
		body.append("\",");
		body.append("icon: \"");
		body.append(user.getAvatarIcon());
		body.append("\",");
		body.append("device: \"");
		body.append(device.getDevice());
		body.append("\",");
		body.append("listen: true,");
		body.append("cd: true,");
		body.append("show: \"3\",");
		body.append("guid: \"");
		body.append(device.getGUID());
		body.append("\"");

		if (jsonp) {
			body.append("})");
		} else {
			body.append("}");
		}

		return body.toString();
	}

	@Override
	public boolean resend() {
		// Post-decrement from 3 gives true three times, then false, with each decision logged.
		boolean resend = this.resend-- > 0;
		Log.d(TAG, "Resending =" + resend);
		return resend;
	}
}
