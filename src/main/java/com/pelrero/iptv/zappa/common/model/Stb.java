/*
 * Models one set-top box. Its commands (channel, key, standby, message, register, discover and
 * guide requests) go out through an injected EventChannelClient. Replies come back into
 * processReply, which updates now-playing, standby and recording state, the clock offset and the
 * RegisterThread. setDiscoverState attaches the client to the ProcessorThread when the box is
 * found, and detaches it and disables the box when it is lost. setRegisterState enables a selected
 * box by creating a RegisterThread and drives its RUN, PAUSE and OFF states; OFF, losing the box
 * or deselecting it disables the box and drops the thread. Channel-list and guide replies are
 * handed to the last consumer given, each on a new thread.
 */
package com.pelrero.iptv.zappa.common.model;

import com.google.inject.Inject;
import com.pelrero.iptv.zappa.common.IProgramGuideConsumer;
import com.pelrero.iptv.zappa.common.IProgramGuideProvider;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.ProcessorThread;
import com.pelrero.iptv.zappa.common.StbDiscoverer;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.NowPlayingEvent;
import com.pelrero.iptv.zappa.common.event.StbUpdatedEvent;
import com.pelrero.iptv.zappa.common.net.EventChannelClient;
import com.pelrero.iptv.zappa.common.net.msg.BaseCmd;
import com.pelrero.iptv.zappa.common.net.msg.ChannelCmd;
import com.pelrero.iptv.zappa.common.net.msg.CmdId;
import com.pelrero.iptv.zappa.common.net.msg.DeRegisterCmd;
import com.pelrero.iptv.zappa.common.net.msg.DiscoverCmd;
import com.pelrero.iptv.zappa.common.net.msg.EpgCmd;
import com.pelrero.iptv.zappa.common.net.msg.KeyCmd;
import com.pelrero.iptv.zappa.common.net.msg.MessageCmd;
import com.pelrero.iptv.zappa.common.net.msg.RegisterCmd;
import com.pelrero.iptv.zappa.common.net.msg.StandbyCmd;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Class representing a stb.
 * 
 */
public class Stb implements IStb, IProgramGuideProvider {
  public enum Type {
    Null, Demo, Normal
  }

  public enum RegistrationState {
    RUN, PAUSE, OFF
  }

  static final String TAG = "com.pelrero.iptv.zappa.common.model.Stb";

  protected StbData data;

  private StbDiscoverer.DiscoverState discoverState;
  protected Type type;
  private boolean standby;
  private boolean enableStandby;

  protected NowPlaying nowPlaying;
  /**
   * Empty NowPlaying returned by getNowPlaying while the box is disabled or a channel change is
   * pending.
   */
  private NowPlaying nullNowPlaying = new NowPlaying();

  /**
   * Each is -1 until set. wantedChannel is set by changeChannel and by now-playing replies;
   * currentChannel is set only by now-playing replies.
   */
  private int key = -1;
  private int currentChannel = -1;
  private int wantedChannel = -1;

  private Recording recording = new Recording();
  private RegisterThread registerThread;
  /**
   * Re-register timeout in seconds from the last register reply; 60 by default or when the value
   * doesn't parse.
   */
  private int timeout = 60;
  private StbAdapter adapter;
  /**
   * Address copied from data in init. Every command except changeChannel uses this copy.
   */
  private String address;
  /**
   * True between enable and disable. While false, replies are dropped and no RegisterThread
   * exists.
   */
  boolean enabled = false;
  /**
   * Box clock minus local clock in milliseconds, taken from the time field of a register reply.
   */
  private long timeOffset = 0;

  protected EventChannelClient communicator;
  protected ProcessorThread processor;
  protected EventBroker eventBroker;

  /**
   * Arrival times of the last guide and channel-list replies, shown only by debug.
   */
  private long epgReceived = 0;
  private long channelListReceived = 0;

  /**
   * Default constructor.
   */
  @Inject
  public Stb(StbAdapter adapter) {
    this.adapter = adapter;
    data = new StbData();
    init();
  }

  /**
   * Constructor.
   * 
   * @param data
   *          A template class having all data fields for current object.
   */
  public Stb(StbData data, StbAdapter adapter) {
    this.data = data;
    this.adapter = adapter;
    init();
  }

  /**
   * Request a channel change.
   * 
   * @param channelId
   */
  @Override
  public void changeChannel(int channelId) {
    if (communicator != null) {
      Log.d(TAG, "Change channel request: " + channelId);
      // Recording the wanted channel makes getNowPlaying return the empty NowPlaying until a
      // now-playing reply reports a program.
      wantedChannel = channelId;
      communicator.send(new ChannelCmd(data.getAddress(), wantedChannel));
    }
  }

  /**
   * Request de-registration.
   */
  @Override
  public void deRegister() {
    if (communicator != null) {
      Log.d(TAG, "Deregsiter request: " + data.getCode());
      // Sends this device and the current user so the box can drop this client.
      communicator.send(new DeRegisterCmd(address, IptvApplication.getInjector()
          .getInstance(Device.class), IptvApplication.getInjector().getInstance(UserAdapter.class)
          .get(null)));
    }
  }

  /**
   * Request discovery.
   * 
   * @return int Result of the send, 0 if there is no communicator.
   */
  public int discover() {
    int result = 0;
    if (communicator != null) {
      Log.d(TAG, "Discover request: " + address);
      result = communicator.send(new DiscoverCmd(address));
    }
    return result;
  }

  /**
   * Accessor.
   * 
   * @return int
   */
  public int getWantedChannel() {
    return wantedChannel;
  }

  public EventChannelClient getCommunicator() {
    return communicator;
  }

  /**
   * Accessor.
   * 
   * @return StbData
   */
  @Override
  public StbData getData() {
    return data;
  }

  /**
   * Accessor.
   * 
   * @return int
   */
  public int getKey() {
    return key;
  }

  /**
   * Accessor.
   * 
   * @return NowPlaying
   */
  @Override
  public NowPlaying getNowPlaying() {
    NowPlaying result = null;
    if (enabled) {
      result = nowPlaying;
      // A pending change hides the old program. For example, wantedChannel 5 while currentChannel
      // is still 3 returns the empty NowPlaying.
      if (wantedChannel != currentChannel) {
        result = nullNowPlaying;
      }
    } else {
      result = nullNowPlaying;
    }
    return result;
  }

  /**
   * Accessor.
   * 
   * @return boolean
   */
  @Override
  public boolean getSelected() {
    return data.getSelected();
  }

  /**
   * Accessor.
   * 
   * @return boolean
   */
  @Override
  public boolean getStandby() {
    return standby;
  }
  
  public String getStandbyRequest() {
    return Boolean.toString(enableStandby);
  }

  /**
   * Accessor.
   * 
   * @return Type
   */
  @Override
  public Type getType() {
    return type;
  }

  /**
   * Initialize.
   */
  private void init() {

    discoverState = StbDiscoverer.DiscoverState.NotFound;
    address = data.getAddress();
    type = Type.Normal;
    // The communicator, processor and broker come from the application injector, so it must be set
    // up before any Stb is built.
    communicator = IptvApplication.getInjector().getInstance(EventChannelClient.class);
    // The broadcast address switches the client into broadcast mode.
    if (address.compareTo("FF:FF:FF:FF:FF:FF") == 0) {
      communicator.isBroadcast(true);
    }
    processor = IptvApplication.getInjector().getInstance(ProcessorThread.class);
    eventBroker = IptvApplication.getInjector().getInstance(EventBroker.class);
  }

  private void enable() {
    Log.d(TAG, getData().getCode() + " enable");
    nowPlaying = new NowPlaying();
    // A fresh RegisterThread is created each time; its loop starts only when its state is set to
    // RUN.
    registerThread = new RegisterThread(this, eventBroker);
    enabled = true;
  }

  private void disable() {
    Log.d(TAG, getData().getCode() + " disable");
    enabled = false;
    if (registerThread != null) {
      // OFF interrupts the loop so it exits, deregistering and reporting offline, before the
      // reference is dropped.
      registerThread.setState(RegistrationState.OFF);
    }
    nowPlaying = null;
    registerThread = null;
  }

  /**
   * Accessor.
   * 
   * @return boolean
   */
  @Override
  public boolean isVisible() {
    boolean result = false;
    Long diff = System.currentTimeMillis() - data.getLastSeen();

    // Visible only when discovered and last seen within 6 minutes. For example, a box last seen 7
    // minutes ago gives a diff of 420000, which is over 360000, so the result is false.
    if ((discoverState != StbDiscoverer.DiscoverState.NotFound)
        && (diff < (6 * 60 * 1000))) {
      result = true;
    }
    Log.d(TAG, getData().getCode() + " isVisible= " + result + " diff= " + diff
        + " state= " + discoverState);
    return result;
  }

  /**
   * Request key event.
   * 
   * @param keyCode
   *          Key to send.
   */
  @Override
  public void sendKey(int keyCode) {
    if (communicator != null) {
      Log.d(TAG, "Key request: " + keyCode);
      key = keyCode;
      communicator.send(new KeyCmd(address, key));
    }
  }

  /**
   * Accessor.
   * 
   * @return Time difference between box and client.
   */
  public long getTimeOffset() {
    return timeOffset;
  }

  /**
   * processReply.
   * 
   * @param cmd
   *          Reply command.
   * @param map
   *          Reply fields.
   */
  public void processReply(int cmd, final HashMap<String, String> map, final String body) {
    // Replies are dropped unless enabled. NOW_PLAYING_ID, STATE_ID and CHANNEL_LIST_ID are the codes
    // that requestNowPlaying, requestState and getChannelList send; REGISTER_ID carries the register
    // reply.
    if (!enabled) {
      Log.d(TAG, "processReply, not Enabled. Cmd=" + cmd);
    } else {
      Log.d(TAG, "processReply, cmd=" + cmd);
      // A now-playing reply counts only when both start and stop are set. It then sets both
      // channels to the reported one, ending any pending change, and publishes the program.
      if (cmd == CmdId.NOW_PLAYING_ID) {
        NowPlaying tmp = new NowPlaying(map);

        if (tmp.start > -1 && tmp.stop > -1) {
          nowPlaying = tmp;
          wantedChannel = currentChannel = nowPlaying.getChannel();
          eventBroker.publish(new NowPlayingEvent(nowPlaying), true);
        }
      } else if (cmd == CmdId.CHANNEL_LIST_ID) {
        channelListReceived = System.currentTimeMillis();
        if (callback != null) {
          // The consumer runs on its own thread, so its work doesn't hold up the caller of
          // processReply.
          new Thread(new Runnable() {
            @Override
            public void run() {
              callback.channelList(map, data.getCode());
            }
          }).start();
        }
      } else if (cmd == CmdId.STATE_ID) {
        updateState(map);
      } else if (cmd == CmdId.REGISTER_ID) {
        // A register reply carries its session timeout in seconds. It resets the RegisterThread
        // interval and counts as the reply that marks the box online. Without a timeout field, the
        // thread is not told of the reply.
        if (map.containsKey("timeout")) {
          try {
            timeout = Integer.parseInt(map.get("timeout"));
          } catch (NumberFormatException e) {
            timeout = 60;
            Log.d(TAG, "Failed to parse re-register timeout");
          }
          if (registerThread != null) {
            registerThread.setSessionTimeout(timeout);
            registerThread.gotReply();
          } else {
            Log.d(TAG, "Got unexpected register reply. Selected=" + getSelected());
          }
        }

        if (map.containsKey("time")) {
          try {
            long boxTime = Long.parseLong(map.get("time"));
            // For example, a box time 1000 ms ahead of the local clock gives an offset of 1000.
            timeOffset = boxTime - System.currentTimeMillis();
            Date now = new Date();
            Date box = new Date(boxTime);
            Log.d(TAG, "Offset GMT  box time=" + box.toGMTString() + " here=" + now.toGMTString());
          } catch (NumberFormatException e) {
            timeOffset = 0;
            Log.d(TAG, "Failed to parse re-register timeout");
          }
        }
      } else if (cmd == CmdId.EPG_ID) {
        if (callback != null) {
          epgReceived = System.currentTimeMillis();
          final int seq;

          // Sequence number of the guide part, or -1 when the reply has none.
          if (map.containsKey("no")) {
            seq = Integer.parseInt(map.get("no"));
          } else {
            seq = -1;
          }

          new Thread(new Runnable() {
            @Override
            public void run() {
              callback.programGuide(body, data.getCode(), seq);
            }
          }).start();
        }
      } else if (cmd > CmdId.MAX_ID || cmd < CmdId.MIN_ID) {
        Log.d(TAG, "evaluate(), unhandeled command " + cmd);
      }
    }
  }

  /**
   * Request Register.
   */
  @Override
  public void register() {
    if (communicator != null) {
      Log.d(TAG, "Register request " + data.getCode());
      communicator.send(new RegisterCmd(address, IptvApplication.getInjector().getInstance(
          Device.class), IptvApplication.getInjector().getInstance(UserAdapter.class).get(null)));
    }
  }

  /**
   * Requests information on current playing program.
   */
  public void requestNowPlaying() {
    if (communicator != null) {
      Log.d(TAG, "Now playing request: " + data.getCode());
      communicator.send(new BaseCmd(address, CmdId.NOW_PLAYING_ID, true));
    }
  }

  /**
   * Requests status information.
   */
  public void requestState() {
    if (communicator != null) {
      Log.d(TAG, "State request: " + data.getCode());
      communicator.send(new BaseCmd(address, CmdId.STATE_ID, true));
    }
  }

  @Override
  public void save(boolean force) {
    // Writes through the adapter only when the data reports a change or force is set, then clears
    // the change flag.
    if (data.getChanged() || force) {
      adapter.save(this);
      data.clearChanged();
    }
  }

  public void setDiscoverState(final StbDiscoverer.DiscoverState value) {
    if (discoverState != value) {
      discoverState = value;
      // Found adds the client as a worker of the processor. NotFound removes it and disables the
      // box. Any other value is only recorded.
      if (value == StbDiscoverer.DiscoverState.Found) {
        processor.addWorkerItem(communicator);
        communicator.setProcessor(processor);
      } else if (value == StbDiscoverer.DiscoverState.NotFound) {
        if (processor != null) {
          processor.removeWorkerItem(communicator);
          communicator.setProcessor(null);
        }
        disable();
      }
    }
  }

  /**
   * Starts registration to the stb if requested.
   * 
   * @param state
   *          Target state. RUN, PAUSE or OFF.
   */
  public void setRegisterState(Stb.RegistrationState state) {
    Log.d(TAG, " setRegisterState.  state=" + state + " " + data.getCode());
    // While enabled, every state is passed to the thread, and OFF also disables the box. While
    // disabled, only a selected box handles PAUSE or RUN, by enabling itself and creating the
    // thread; OFF is ignored.
    if (enabled) {
      registerThread.setState(state);
      if (state == RegistrationState.OFF) {
        disable();
      }
    } else {
      if (getSelected() && (state == RegistrationState.PAUSE || state == RegistrationState.RUN)) {
        enable();
        registerThread.setState(state);
      } else {
        Log.d(TAG, "IGNORING request. selected=" + getSelected());
      }
    }
  }

  /**
   * Set the selected flag.
   * 
   * @param value
   *          The new value.
   */
  @Override
  public void setSelected(final boolean value) {
    if (value != data.getSelected()) {
      data.setSelected(value);
      Log.d(TAG, " Selected: " + value + " " + data.getCode());
      save(false);
      // Deselecting also turns registration off, which disables the box.
      if (!value) {
        setRegisterState(RegistrationState.OFF);
      }
    }
  }

  /**
   * Request standby or wakeup.
   * 
   * @param value
   */
  @Override
  public void standbyRequest(boolean value) {
    if (communicator != null) {
      Log.d(TAG, "standby request: " + value + "  " + data.getCode());
      enableStandby = value;
      communicator.send(new StandbyCmd(address, enableStandby));
    }
  }

  private void updateState(HashMap<String, String> map) {
    if (map.containsKey("recording")) {
      String value = map.get("recording");
      String[] result = value.split(",");
      // Expects exactly three comma-separated parts. For example, "on,News,x" sets ongoing and the
      // title "News"; the third part is not used.
      if (result.length == 3) {
        try {
          recording.ongoing = (result[0].compareTo("on") == 0);
          recording.title = result[1];
        } catch (NumberFormatException e) {
          Log.e(TAG, "" + e);
        }
      }
      Log.d(TAG, "updateState() - recording:" + value + " " + result.length);
    }

    if (map.containsKey("state")) {
    }

    if (map.containsKey("standby")) {
      String[] result = map.get("standby").split(",");
      if (result.length == 1) {
        Boolean newStandby = Boolean.parseBoolean(result[0]);
        // Boxes flagged with inverted standby report the opposite value, so it is flipped.
        if (data.isInvertedStandby()) {
          newStandby = (newStandby) ? false : true;
        }
        // Publishes a PowerState update only when the value changes.
        if (standby != newStandby) {
          standby = newStandby;
          eventBroker.publish(new StbUpdatedEvent(StbUpdatedEvent.What.PowerState, this), true);
        }
        Log.d(TAG, "updateState() - standby=" + standby);
      } else {
        Log.d(TAG, "updateState() - failed to get standby value. lengt=" + result.length);
      }
    }

    Log.d(TAG, "updateState() - recording= " + recording.ongoing + " standby=" + standby);
  }

  /**
   * Consumer for channel-list and guide replies. Each request replaces it, so replies go to the
   * most recent caller.
   */
  protected IProgramGuideConsumer callback;

  @Override
  public boolean getChannelList(IProgramGuideConsumer callback) {
    this.callback = callback;
    if (communicator != null) {
      Log.d(TAG, "ChannelList request: " + data.getCode());
      communicator.send(new BaseCmd(address, CmdId.CHANNEL_LIST_ID, true));
    }
    return true;
  }

  @Override
  public boolean getProgramGuide(String channels, IProgramGuideConsumer callback) {
    this.callback = callback;
    if (communicator != null) {
      communicator.send(new EpgCmd(address, channels));
    }
    return true;
  }

  @Override
  public String getId() {
    return data.getCode();
  }

  @Override
  public boolean needConnectivity() {
    return true;
  }

  @Override
  public boolean isOnline() {
    boolean result = false;
    // Reports offline unless enabled with a thread; otherwise returns the thread's last published
    // online value.
    if (enabled && registerThread != null) {
      result = registerThread.getOnline();
    }
    return result;
  }

  @Override
  public void debug() {
    Log.d(TAG, "*** type=" + type);
    Log.d(TAG, "*** timeout=" + timeout);
    Log.d(TAG, "*** address=" + data.getAddress());
    Log.d(TAG, "*** code=" + data.getCode());
    Log.d(TAG, "*** last seen=" + new Date(data.getLastSeen())); 
    Log.d(TAG, "*** discovererState=" + discoverState);
    Log.d(TAG, "*** enabled=" + enabled);
    Log.d(TAG, "*** epgReceived=" + new Date(epgReceived));
    Log.d(TAG, "*** channelListReceived=" + new Date(channelListReceived));
    Log.d(TAG, "*** registrationState="
        + (registerThread != null ? registerThread.getState() : null));
    
    communicator.debug();
       
  }

  ArrayList<Integer> chIds = new ArrayList<Integer>();

  @Override
  public void sendMessage(String message) {
    if (communicator != null) {
      Log.d(TAG, "Key message: " + key);
      communicator.send(new MessageCmd(address, message));
    }
  }

  @Override
  public void goOffline() {
    // Pauses through the thread directly, so this does nothing while disabled and leaves enabled
    // unchanged.
    if (registerThread != null) {
      registerThread.setState(RegistrationState.PAUSE);
    }
  }

  @Override
  public void startRegisterThread() {
    // Has an effect only while enabled, since registerThread exists only then.
    if (registerThread != null) {
      registerThread.setState(RegistrationState.RUN);
    }
  }
}
