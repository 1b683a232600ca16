/*
 * Demo set-top box on top of NullStb that serves a fixed channel list from the raw resource
 * demo_channels and fakes now-playing data. The constructor builds an XML parser, then init reads
 * the resource, strips line breaks and collects each channel element's id and name attributes.
 * changeChannel swaps in a DemoNowPlaying and publishes a NowPlayingEvent. getChannelList hands
 * the collected lists to the callback on a new thread. setSelected sets the online flag and
 * publishes a StbOnlineEvent.
 */
package com.pelrero.iptv.zappa.common.model;

import android.content.Context;
import android.content.res.Resources;

import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.ContextHelper;
import com.pelrero.iptv.zappa.common.IProgramGuideConsumer;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.event.NowPlayingEvent;
import com.pelrero.iptv.zappa.common.event.StbOnlineEvent;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@Singleton
public class DemoStb extends NullStb
{
	/**
	 * Parallel to ids: index i holds the name and id of the same channel element.
	 */
	private ArrayList<String> channels;
	private ArrayList<String> ids;
	private Document doc;
	private DocumentBuilder docBuilder;

	/**
	 * A placeholder program, always Multicast, that always reports itself as ongoing, titled with
	 * the no_program_info string.
	 */
	class DemoNowPlaying extends NowPlaying
	{
		public DemoNowPlaying(Integer ch)
		{
			channel = ch;
			// Fixed times, in milliseconds as NowPlaying holds them. isOngoing is overridden to return true regardless.
			start = 1325446200000L;
			stop = 1325449800000L;
			programType = ProgramType.Multicast;
			title = IptvApplication.instance().getApplicationContext().getString(R.string.no_program_info);
		}

		public boolean isOngoing()
		{
			return true;
		}

		public String getTitle()
		{
			return super.getTitle();
		}
	}

	@SuppressWarnings("javadoc")
	public DemoStb()
	{
		super();
		data = new StbData("Demo");
		type = Stb.Type.Demo;
		// The demo starts on channel 1.
		nowPlaying = new DemoNowPlaying(1);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			docBuilder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
		}

		init();
	}

	@Override
	public NowPlaying getNowPlaying()
	{
		return nowPlaying;
	}

	@Override
	public void changeChannel(int channel)
	{
		nowPlaying = new DemoNowPlaying(channel);
		eventBroker.publish(new NowPlayingEvent(nowPlaying), true);
	}

	private void init()
	{
		channels = new ArrayList<String>();
		ids = new ArrayList<String>();

		Context context = IptvApplication.getInjector().getInstance(ContextHelper.class).getContext();
		Resources res = context.getResources();

		try {
			InputStream raw = res.openRawResource(R.raw.demo_channels);
			// Only the bytes returned by a single read, at most 32000, are parsed. A document cut
			// short fails in parse, and the catch then leaves both lists empty.
			String tmp = streamToString(raw, 32000);
			InputSource is = new InputSource(new StringReader(tmp));
			doc = docBuilder.parse(is);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("channel");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element node = (Element) nodeList.item(i);
				String id = node.getAttribute("id");
				String name = node.getAttribute("name");

				channels.add(name);
				ids.add(id);
			}
		} catch (Exception e) {
			// On any failure doc becomes an empty document, and the lists keep whatever was added
			// before the failure.
			doc = docBuilder.newDocument();
		}
	}

	private String streamToString(InputStream in, int bufferSize)
	{
		// Read a single chunk of at most bufferSize bytes into the buffer.
		byte[] buffer = new byte[bufferSize];
		BufferedInputStream f = null;
		int length = 0;
		try {
			f = new BufferedInputStream(in);
			length = f.read(buffer);
		} catch (Exception e) {

		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (Exception e) {
				}
			}
		}
		// Math.max turns a read result of -1, or the 0 kept after an exception, into an empty
		// string.
		String s = new String(buffer, 0, Math.max(length, 0));
		s = s.replaceAll("\\r|\\n", ""); // get rid of line feeds
		return s;
	}

	@Override
	public boolean getChannelList(IProgramGuideConsumer cb)
	{
		// Stored in a field so the background thread reads the latest callback.
		callback = cb;
		if (callback != null) {
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					// With empty lists, toArray(new String[1]) returns a one-element array holding
					// null, not an empty array.
					callback.channelList(ids.toArray(new String[1]), channels.toArray(new String[1]), data.getCode()); // simulate async behaviour
				}
			}).start();
		}
		// Returns true even when cb is null and nothing is delivered.
		return true;
	}

	@Override
	public void setSelected(boolean value)
	{
		// Publishes on every call, even when the value is unchanged.
		online = value;
		eventBroker.publish(new StbOnlineEvent(online), false);
	}



	

}
