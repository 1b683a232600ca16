/*
 * Fetches a program guide over HTTP and parses it as JSON on a separate thread. getProgramGuide
 * stores the consumer and starts a thread that runs run(). run builds a URL whose start time is
 * the current hour, and getEpg downloads the body through inputStreamToBytes. The text is then
 * parsed into a JSONObject, which is handed to the stored consumer. A failed request or a bad body
 * ends in a logged error, and the consumer is not called.
 */
package com.pelrero.iptv.zappa.common.programguide;

import com.pelrero.iptv.zappa.common.IProgramGuideConsumer;
import com.pelrero.iptv.zappa.common.IProgramGuideProvider;
import com.pelrero.iptv.zappa.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rest/Json
 *
 */

public class RestProgramGuideProvider implements IProgramGuideProvider,Runnable  {
	private static String TAG =  RestProgramGuideProvider.class.getName();

	IProgramGuideConsumer callback = null;
	private String resturl = null;

	public RestProgramGuideProvider(String url) {

		if(url!= null)
			this.resturl = url;
	}

	@Override
	public String getId() {
		return "REST";
	}

	@Override
	public boolean needConnectivity() {
		return true;
	}

	@Override
	public boolean getChannelList(final IProgramGuideConsumer callback) {
		// not supported
		return false;
	}

	@Override
	public boolean getProgramGuide(String channels, IProgramGuideConsumer callback) {
		// The channels argument is not used; every request covers the fixed window built in run.
		// The worker thread reads this field.
		this.callback = callback;

		Thread thread = new Thread(this);
		thread.start();

		// Returns at once with false; the guide reaches the consumer later, through programGuide
		// on the worker thread.
		return false;
	}

	private byte[] getEpg(String uri) {
		InputStream inStream = null;
		byte[] ret = null;

		Log.d(TAG, "request="+uri);

		HttpResponse response = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(uri);
			// Any failure of execute is logged here and leaves response null, so getEpg returns
			// null.
			response = client.execute(request);

		} catch (Exception e) {
			Log.e(TAG, "executeRequestForStreamResult", e);
		}

		if (response != null) {
			try {
				HttpEntity responseBody = response.getEntity();
				inStream = responseBody.getContent();
				byte[] tmp = inputStreamToBytes(inStream);
				if (tmp != null) {
					ret = tmp;
				}

				if (tmp != null) {
					Log.d(TAG,"Response body="+ new String(tmp));
				} else {
					Log.d(TAG, "Response body is null");
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}finally {
				// The stream is closed in finally whether reading succeeded or threw.
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						Log.e(TAG, "", e);
					}
				}
			}
		}
		return ret;
	}

	private static byte[] inputStreamToBytes(InputStream input) {
		byte[] ret = null;
		try {
			//obtain an estimate
			int len;
			len = input.available();

			// available() is only an estimate and may be 0. The chunk size is capped at 1024
			// either way, so 5000 available bytes still give a 1024-byte buffer that is refilled
			// in the loop.
			if (len <= 0) {
				len = 1024;
			}
			int insz = Math.min(1024, len);
			byte[] buffer = new byte[insz];
			int nread = input.read(buffer);

			ByteArrayBuffer baf = new ByteArrayBuffer(1024);

			// Appends each chunk until read returns -1 at end of stream.
			while (nread > 0) {
				baf.append(buffer, 0, nread);
				nread = input.read(buffer);
			}
			byte[] retVal = baf.toByteArray();
			// An empty body yields null rather than a zero-length array.
			if (retVal.length > 0) {
				ret = retVal;
			}
		}catch (IOException ex) {
			Log.e(TAG, "", ex);
			ret = null;
		}
		return ret;
	}

	@Override
	public void run() {

		Calendar gc;
		gc = new GregorianCalendar();

		// Truncates to the start of the current hour, e.g. 14:37:12.345 becomes 14:00:00.000, sent
		// as epoch millis.
		gc.setTime(new Date(System.currentTimeMillis()));
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		gc.set(Calendar.MINUTE, 0);
		long t = gc.getTimeInMillis();

		Log.d(TAG, "getting epg from url "+ resturl +"?deviceType=STB&hoursForward=4&fromTime=" + t);
		byte[] buffer = getEpg(resturl + "?deviceType=STB&hoursForward=4&fromTime="+ t);


		JSONObject json;
		try {
			// With a null body, parsing an empty string throws JSONException, which is caught
			// below, so the consumer is not called.
			if(buffer == null)
				buffer = new byte[0];

			json = new JSONObject(new String(buffer));
			callback.programGuide(json);

		} catch (JSONException jex) {
			Log.e(TAG, "", jex);
		}
	}
}
