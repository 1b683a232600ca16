/*
 * Handles HTTP replies from set-top boxes that arrive as query-string parameters. The query is
 * parsed into a map, and cmd selects the path. A discover reply goes to StbManager.discoverReply
 * and gets 204. Any other cmd needs a mac: the matching Stb's communicator gives the pending
 * command for cmd and seq, any POST body is read, and stb.processReply gets everything. If a
 * pending command with a body is found, the response carries its JSON, optionally wrapped in a
 * validated JSONP callback; otherwise the answer is 204, and exceptions give 500.
 */
package com.pelrero.iptv.zappa.common.net;

import com.google.inject.Inject;
import com.pelrero.iptv.zappa.common.ContextHelper;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.StbManager;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.net.msg.BaseCmd;
import com.pelrero.iptv.zappa.common.net.msg.CmdId;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class RemoteHandler implements HttpRequestHandler {
	
	private static final String TAG = "com.pelrero.iptv.zappa.common.net.RemoteHandler";
	/**
	 * One producer is reused for every request. init and prepareBody overwrite its state before
	 * each response is set.
	 */
	MsgContentProducer contentProducer;
	StbManager stbManager;
	
	@Inject
	public RemoteHandler(ContextHelper context, StbManager stbManager) {
		this.stbManager = stbManager;
		contentProducer = new MsgContentProducer();
	}
	
	@SuppressWarnings("deprecation")
	public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) {
		try {
			String uri = request.getRequestLine().getUri();
			
			response.addHeader(new BasicHeader("Access-Control-Allow-Origin", "*"));
			
			// Without a '?', indexOf gives -1, so the whole URI is tokenized. "/r?cmd=131&mac=aa"
			// yields "cmd=131" and "mac=aa".
			StringTokenizer st = new StringTokenizer(uri.substring(uri.indexOf("?")+1), "&");

			Log.d(TAG, "Got reply: "+uri);
			HashMap<String, String> map = new HashMap<String, String>();
			while (st.hasMoreTokens()) {
				String keyValueString = st.nextToken();
				StringTokenizer keyValuePair = new StringTokenizer(keyValueString, "=");
				// Only tokens that split into exactly two non-empty parts are kept: "a=" or
				// "a=b=c" is skipped. Values are URL-decoded as ISO-8859-1 but keys are not, and a
				// repeated key keeps its last value.
				if (keyValuePair.countTokens() == 2)
				    map.put(keyValuePair.nextToken(), URLDecoder.decode(keyValuePair.nextToken(), "ISO-8859-1"));
				else
				    Log.d(TAG, "Broken key-value: "+keyValueString);
			}
			
			if (map.containsKey("cmd")) {
				BaseCmd msg = null;
				// A non-numeric cmd or seq throws NumberFormatException, and the outer catch
				// answers 500.
				int cmd = Integer.parseInt(map.get("cmd"));
				// Discover replies skip the mac lookup. msg stays null, so the status later is set
				// to 204 again.
				if (cmd == CmdId.DISCOVER_ID) {
					int seq = -1;
					if (map.containsKey("seq"))
						seq = Integer.parseInt(map.get("seq"));
					stbManager.discoverReply(cmd, seq, map);
					response.setStatusCode(204);
				} else if (map.containsKey("mac")) {
					int seq = -1;
					if (map.containsKey("seq"))
						seq = Integer.parseInt(map.get("seq"));
					try {
					    Stb stb = (Stb) stbManager.getStb(map.get("mac"));
						if (stb != null) {
							String body = "";
							// Without a seq no pending command is looked up, so the reply ends as
							// 204. An unknown mac also leaves msg null.
							if (seq != -1)
								msg = stb.getCommunicator().get(cmd, seq);
							// extract body if there is one
							String method = request.getRequestLine().getMethod();
							if (method.compareTo("POST") == 0) {
								try {
							        // The POST request is cast to the entity-enclosing type.
							        // readLine strips line breaks, so a multi-line body arrives as
							        // one joined string.
							        BasicHttpEntityEnclosingRequest entityRequest = (BasicHttpEntityEnclosingRequest) request;
							        BufferedReader in = new BufferedReader(new InputStreamReader(entityRequest.getEntity().getContent(), "UTF-8"));
							        StringBuffer sb = new StringBuffer("");
							        String line = "";
							        while ((line = in.readLine()) != null) {
							            sb.append(line);
							        }
							        body = sb.toString();
		    					    in.close();
								} catch (Exception e) {
									System.out.println("Cast failed");
									throw e;
								}
							}
							// Also called for GET, with an empty body.
							stb.processReply(cmd, map, body);
						}
					} catch (Exception e) {
						Log.e(TAG, "Got exception: ", e);
						// msg may already be set here, so the code below can still attach a body
						// or replace this status with 204.
						response.setStatusCode(500);
					}
				} else
					Log.e(TAG, "Missing mandatory tag, mac");
				
				if (msg != null) {
					String callback = "";
					// The callback is used only if it consists of word characters, '$' and '.'.
					// Anything else yields plain JSON.
					if (map.containsKey("callback") && map.get("callback").matches("[\\w$.]+"))
					    callback = map.get("callback");

					if (msg.hasBody()) {
						// The body string is computed now by prepareBody; the entity writes it out
						// when the response is sent.
						EntityTemplate entity = new EntityTemplate(contentProducer);
			            contentProducer.init(msg, callback);
						contentProducer.prepareBody();
						entity.setContentType("text/html; charset=utf-8");
						response.setEntity(entity);
					} else
						response.setStatusCode(204);
				} else {
					Log.d(TAG, "Response code is 204");
					response.setStatusCode(204);
				}
				
			} else
				Log.e(TAG, "Missing mandatory tag, cmd");
			
		} catch (Exception e) {
			Log.e(TAG, "Got exception: ", e);
			response.setStatusCode(500);
		}
		Log.d(TAG, "Replied with status = " + response.getStatusLine());
	}
	
	/**
	 * Call init first, then prepareBody, before writeTo. Otherwise writeTo emits the previous
	 * request's body, or an empty string.
	 */
	class MsgContentProducer implements ContentProducer {
		private BaseCmd msg;
		private String callback;
		private String body = "";
		
		public void init(BaseCmd msg, String callback) {
			this.msg = msg;
			this.callback = callback;
		}
		
	    public void writeTo(final OutputStream outstream) {
	    	try {
				// The writer is only flushed, not closed, so the output stream stays under the
				// caller's control.
				OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
				writer.write(body);
				writer.flush();
				Log.d(TAG, "body: "+body);
	    	} catch (Exception e) {
				Log.e(TAG, "exception: ", e);
	    	}
	    }
	    
	    int prepareBody() {
	    	body = msg.getJson(callback);
	    	return body.length();
	    }
	    
	}

}
