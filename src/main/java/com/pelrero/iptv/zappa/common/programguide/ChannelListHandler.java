/*
 * Keeps every channel seen so far in one map keyed by channel number, plus a cache of
 * channel-number lists per selector id, one of which is the active list. updateChannelList parses
 * id and name data into a new list for a selector. setSelector then picks which cached list
 * getChannelIdList returns, and hasValidChannelList tells whether a cached list is younger than
 * six hours. Channel events from the EventBroker keep activeChannel on the number now playing, or
 * set it to -1 once the box goes offline. Channel 0, the on-demand entry, is in the map from the
 * start and ends every parsed list.
 */
package com.pelrero.iptv.zappa.common.programguide;

import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.EventId;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.IEventListener;
import com.pelrero.iptv.zappa.common.event.NowPlayingEvent;
import com.pelrero.iptv.zappa.common.event.StbOnlineEvent;
import com.pelrero.iptv.zappa.common.model.Channel;
import com.pelrero.iptv.zappa.common.model.NowPlaying;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@Singleton
public class ChannelListHandler implements IEventListener {

    private static final String TAG = "com.pelrero.iptv.zappa.common.programguide.ChannelsHelper";

    /**
     * Number of the channel now playing, taken from NowPlayingEvent; -1 means none is known or the
     * box is offline.
     */
    private Integer activeChannel = -1;
    /**
     * Shared by all selectors: a channel is added the first time any list names its number and is
     * never replaced or removed in this class, so a later name for the same number is ignored.
     */
    protected HashMap<Integer, Channel> allChannels = new HashMap<Integer, Channel>();
    /**
     * Maps selector id to its list; the "empty" entry is put in by the constructor and is the
     * fallback setSelector uses for unknown ids.
     */
    private HashMap<String, ChannelListMetaData> channelListCache = new HashMap<String, ChannelListMetaData>();
    /**
     * Points at an object in channelListCache and is switched only by setSelector, so a newer list
     * stored in the cache does not reach it by itself.
     */
    private ChannelListMetaData activeChannelList;

    // Overflows int on purpose; kept as the effective value used for the empty list
    private static int oneYear = 365 * 24 * 60 * 60 * 1000;
    private static String empty = "empty";

    public ChannelListHandler() {
        // The empty list is stamped oneYear past the current time instead of now, so it stays
        // valid under hasExpired longer than a fetched list's six hours.
        activeChannelList = new ChannelListMetaData(System.currentTimeMillis() + oneYear, empty, new ArrayList<Integer>());
        channelListCache.put(empty, activeChannelList);
        allChannels.put(0, new Channel("OnDemand" , 0, R.drawable.media));

        // Registration needs IptvApplication's injector to be ready when this object is built;
        // events then arrive through onEvent.
        EventBroker eventBroker = IptvApplication.getInjector().getInstance(EventBroker.class);
        eventBroker.addListener(this, EventId.StbOnlineEvent);
        eventBroker.addListener(this, EventId.NowPlayingEvent);
    }

    /**
     * Reads comma-separated "id" and "name" entries: id "3,5" with name "A,B" becomes channel 3
     * named A and channel 5 named B through the array overload, whose result replaces the one from
     * "length". If either key is missing, the answer comes only from comparing "length" with the
     * size of allChannels, which counts channel 0 too, and nothing is stored.
     */
    public boolean updateChannelList(HashMap<String, String> data, String selectorId) {

        String[] id = null, name = null;
        boolean hasUpdated = false;
        if (data.containsKey("length")) {
            try{
                int length = Integer.parseInt(data.get("length"));
                if (allChannels.size() == length)
                    hasUpdated = false;
                else
                    hasUpdated = true;
            } catch (NumberFormatException ne) {
                Log.e(TAG,"Failed to parse channel length");
            }
        }

        try {
            if (data.containsKey("id")) {
                id = data.get("id").split(",");
            }

            if (data.containsKey("name")) {
                name = data.get("name").split(",");
            }

            if (id != null && name != null) {
                hasUpdated = updateChannelList(id, name, selectorId);
            } else {
                Log.d(TAG,"Name or channel is undefined name=" +
                        (name == null ? "undef" : "ok") +
                        " id" +
                        (id == null ? "undef" : "ok"));
            }
        } catch (Exception e) {
            // Any exception, such as one from a null value under a key, is logged, and the flag
            // computed so far is returned.
            Log.e(TAG,"updateChannelList()",e);
        }

        return hasUpdated;
    }


    /**
     * Builds the list from pairs up to the shorter array. It reports true when the selector is
     * new, or when the cached list for it has a different size or is older than six hours, and
     * only then caches the new list with the current time; an equal-size list with other numbers
     * is not stored.
     */
    public boolean updateChannelList(String[] id, String[] name, String selectorId) {

        boolean hasUpdated = false;
        boolean alreadyExists = channelListCache.containsKey(selectorId);
        if (!alreadyExists)
            hasUpdated = true;

        ArrayList<Integer> channelList = new ArrayList<Integer>();
        int length = (id.length > name.length) ? name.length : id.length;

        Log.d(TAG,"process channel data");
        if (id.length != name.length) {
            Log.d(TAG,"Name or channel length differs. name=" + name.length +" id=" +id.length);
        }

        // If either array is empty nothing is cached, while the result still follows whether the
        // selector was already known.
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                try {
                    Integer no = Integer.parseInt(id[i]);
                    // Zero is skipped and a non-numeric id is only logged, while a negative id
                    // ends the loop and keeps the numbers read before it.
                    if(no > 0) {
                        if (!allChannels.containsKey(no)) {
                            Channel channel = new Channel(name[i], no, -1);
                            allChannels.put(no, channel);
                        }
                        channelList.add(no);
                    } else if (no < 0) {
                        Log.e(TAG,"will break, got illegal channel. name=" + name[i] + " id=" +id[i]);
                        break;
                    }
                } catch (NumberFormatException ne) {
                    Log.e(TAG,"Failed to parse channel list");
                }
            }

            // Channel 0 goes last in every list, so n valid ids give n+1 entries; this is the
            // count the size check below compares.
            channelList.add(0);
            if (alreadyExists) {
                ChannelListMetaData oldMetaData= channelListCache.get(selectorId);
                if (oldMetaData.getChannels().size() != channelList.size() || hasExpired(oldMetaData))
                    hasUpdated = true;
            }

            if (hasUpdated) {
                // Storing replaces only the cache entry; activeChannelList keeps the old object
                // until setSelector is called.
                channelListCache.put(selectorId,  new ChannelListMetaData(System.currentTimeMillis(), selectorId, channelList));
            }
        }

        Log.d(TAG,"Updated ?" + hasUpdated +".  " + alreadyExists +
                "Channel list for " + activeChannelList.getId() + ", size=" + activeChannelList.getChannels().size());
        return hasUpdated;
    }

    public Channel get(int channel){
        return allChannels.get(channel);
    }

    public Integer getActiveChannel() {
        return activeChannel;
    }

    /**
     * Returns the list held by the active metadata, which is the "empty" one until setSelector
     * picks a known selector.
     */
    public ArrayList<Integer> getChannelIdList() {

        Log.d(TAG,"Return channel list for " + activeChannelList.getId() +
                ", size=" + activeChannelList.getChannels().size());
        return activeChannelList.getChannels();
    }

    /**
     * Hands out the map field itself, so callers see later additions.
     */
    public HashMap<Integer, Channel> getChannels(){
        return allChannels;
    }

    public boolean setSelector(String selectorId) {
        // This is compared against the previous active id even when an unknown selector falls back
        // to "empty". Switching from "empty" to unknown "x" returns true while staying on "empty".
        // selectorId must not be null.
        boolean hasChanged = (selectorId.compareTo(activeChannelList.id) != 0) ? true : false;
        activeChannelList = (!hasSelector(selectorId)) ? channelListCache.get(empty) : channelListCache.get(selectorId);
        return hasChanged;
    }

    public boolean hasSelector(String selectorId) {
        return channelListCache.containsKey(selectorId);
    }

    /**
     * True only for a cached selector whose list was stored less than six hours ago.
     */
    public boolean hasValidChannelList(String selectorId) {
        boolean isOk = false;

        ChannelListMetaData metaData = channelListCache.get(selectorId);
        if (metaData != null) {
            isOk = hasExpired(metaData) ? false : true;
        }
        return isOk;
    }

    public String getSelector() {
        return activeChannelList.getId();
    }

    /**
     * Six hours is 21,600,000 ms: a list stored at 10:00 expires once the clock passes 16:00. Null
     * metadata gives false.
     */
    private boolean hasExpired(ChannelListMetaData metaData) {

        boolean result = false;
        if (metaData != null) {
            result = ((metaData.getUpdated() + (6 * 60 * 60 * 1000) - System.currentTimeMillis()) < 0) ? true : false;
        }
        return result;
    }

    @Override
    public void onEvent(IEvent<?> event) {

        // The payload is cast to NowPlaying or Boolean according to the event type; an online
        // event leaves activeChannel as it is.
        if(event instanceof NowPlayingEvent) {
            NowPlaying tmp = (NowPlaying) event.get();
            activeChannel = tmp.getChannel();
        } else if(event instanceof StbOnlineEvent) {
            boolean online = (Boolean) event.get();
            if (!online) {
                activeChannel = -1;
            }
        }
    }

    public void debug() {
        Log.d(TAG,"*** activeChannel=" + activeChannel);
        Log.d(TAG,"*** activeChannelList.id=" + activeChannelList.id);
        Log.d(TAG,"*** activeChannelList.updated=" + new Date(activeChannelList.updated));
        Log.d(TAG,"*** activeChannelList.channels" + activeChannelList.channels);
    }

}
