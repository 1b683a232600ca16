/*
 * Keeps one set-top box registered by running a background loop that calls Stb.register at
 * intervals and tracks whether the box answers. Stb drives it through setState (RUN, PAUSE, OFF),
 * which changes currentState and interrupts the loop thread. Each interrupt makes the next pass
 * send a burst of register, now-playing and state requests. Register replies reach gotReply and
 * setSessionTimeout through Stb.processReply, and changes in the online flag are published as
 * StbOnlineEvent through the broker.
 */
package com.pelrero.iptv.zappa.common.model;

import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.StbOnlineEvent;

class RegisterThread implements Runnable {
  private final static String TAG = "com.pelrero.iptv.zappa.common.model.RegisterThread";
  private Stb stb;
  /**
   * Milliseconds to sleep between register requests; 10000 until setSessionTimeout derives it from
   * a register reply.
   */
  private int timeout;
  private Stb.RegistrationState currentState;
  /**
   * Last online value published; notifyOnline compares against it so each change is published
   * once.
   */
  private boolean online;
  /**
   * Thread that owns the loop. run checks it on each pass, and setState replaces it when it starts
   * a new thread, so a stale thread stops. It is volatile so the loop sees the replacement.
   */
  private volatile Thread thread;
  private EventBroker broker;
  /**
   * Counts of register requests sent and replies received, used only in the gotReply log line.
   */
  private int received;
  private int sent;
  /**
   * Time of the latest register request, which gotReply uses to log reply latency.
   */
  private long registerSent;

  /**
   * Constructor.
   * 
   * @param stb Stb
   * @param broker EventBroker
   */
  public RegisterThread(Stb stb, EventBroker broker) {
    timeout = 10000;
    this.stb = stb;
    this.currentState = Stb.RegistrationState.OFF;
    this.broker = broker;
  }

  @Override
  public void run() {
    Log.d(TAG,
        "Starting register thread. " + stb.getData().getCode());

    // True at start and after every interrupt, so the first pass after a start or a state change
    // sends the full refresh burst instead of a single register.
    boolean updateState = true;
    String address = stb.getData().getAddress();
    received = 0;
    sent = 0;
    online = false;

    // A thread that a quick OFF and RUN has replaced leaves the loop to the new one.
    while (currentState != Stb.RegistrationState.OFF && thread == Thread.currentThread()) {
      try {
        // While paused, the box is deregistered and marked offline, then the thread waits.
        // setState wakes it with an interrupt, which throws out of wait into the catch below, and
        // the loop condition then checks the new state.
        if (currentState == Stb.RegistrationState.PAUSE) {
          Log.d(TAG, "Register thread paused...");
          stb.deRegister();
          notifyOnline(false);
          waitForTrigger();
        }

        // The burst registers twice, asks for now-playing and state, then registers again, with
        // 200 ms between steps.
        if (updateState) {
          requestRegister();
          Thread.sleep(200);
          requestRegister();
          Log.d(TAG, "Register thread will update state...");
          Thread.sleep(200);
          stb.requestNowPlaying();
          Thread.sleep(200);
          stb.requestState();
          Thread.sleep(200);
          requestRegister();
          updateState = false;
        } else {
          requestRegister();
        }        
        
        Log.d(TAG, "Register thread will sleep ... " + timeout + " " + address);
        // An interrupt during this sleep or the burst sleeps lands in the catch, so state changes
        // take effect without waiting out the timeout.
        Thread.sleep(timeout);
      } catch (InterruptedException e) {
        Log.d(TAG, "Was interrupted..");
        updateState = true;
      }
    }
    
    Log.d(TAG, "Register thread will exit...");
    // Only the owning thread cleans up. A thread replaced by a newer RUN exits without
    // deregistering the box that the new thread now serves.
    if (thread == Thread.currentThread()) {
      thread = null;
      stb.deRegister();
      notifyOnline(false);
    }
  }

  /**
   * Synchronized because wait needs the monitor of this object.
   */
  private synchronized void waitForTrigger() throws InterruptedException {
    this.wait();
  }

  /**
   * Set the re-register timeout.
   * 
   * @param value int
   */
  public void setSessionTimeout(int value) {
    int old = this.timeout;
    // value is in seconds and must be 1 to 3599. The sleep becomes 30 percent of it, so 60 gives
    // 18000 ms and the box is re-registered well before the session ends. Anything else falls back
    // to 20000 ms.
    if (value > 0 && value < 60 * 60) {
      this.timeout = (int) (value * 1000 * 0.3);
      if (old != this.timeout) {
        Log.d(TAG, "Timer value updated, new value is: " + this.timeout);
      }
    } else {
      //
      // Illegal for to short and/or to long timeouts.
      // Use a default value instead.
      //
      this.timeout = 20000;
      Log.d(TAG, "Illegal timeoutvalue " + value + " WILL USE DEFAULT!");
    }
  }

  /**
   * Set the current state.
   * 
   * @param newState
   *          State to set.
   */
  public void setState(Stb.RegistrationState newState) {
    boolean changed = false;
    // A request for the state already held is ignored and only logged.
    if (currentState != newState) {
      if (newState == Stb.RegistrationState.OFF) {
        if (currentState != Stb.RegistrationState.OFF) {
          changed = true;
          currentState = newState;
          if (thread != null) {
            thread.interrupt();
          }
        }
      } else if (newState == Stb.RegistrationState.PAUSE) {
        changed = true;
        currentState = newState;
        if (thread != null) {
          thread.interrupt();
        }
      } else if (newState == Stb.RegistrationState.RUN) {
        // Coming from PAUSE with a live thread, RUN just interrupts it so it re-registers with a
        // full burst. Coming from OFF, or with no thread, RUN starts a new thread that becomes the
        // owner.
        if (currentState != Stb.RegistrationState.OFF && thread != null) {
          changed = true;
          currentState = newState;
          if (thread != null) {
            thread.interrupt();
          } else {
            Log.d(TAG, "STRANGE!! unexpected state transtition. Current=" + currentState);
          }
        } else {
          changed = true;
          currentState = newState;
          thread = new Thread(this);
          thread.start();
        }
      }
    }

    if (changed) {
      Log.d(TAG, "New state request: " + newState + " " + stb.getData().getCode());
    } else {
      Log.d(TAG, "NOT handeled state request. old:" + currentState + " new:" + newState + " "
          + stb.getData().getCode());
    }
  }

  /**
   * Publishes only on a change, so repeated pauses or replies don't flood the broker.
   */
  private void notifyOnline(boolean online) {
    if (online != this.online) {
      Log.d(TAG, "Notifying online: " + online);
      broker.publish(new StbOnlineEvent(online), false);
      this.online = online;
    }

  }

  private void requestRegister() {
    sent = sent + 1;
    registerSent = System.currentTimeMillis();
    stb.register();
  }

  public void gotReply() {
    long now = System.currentTimeMillis();
    long diff = now - registerSent;
    received = received + 1;
    // A reply marks the box online only while RUN; replies arriving during PAUSE or OFF do not.
    if (!online && currentState == Stb.RegistrationState.RUN) {
      notifyOnline(true);
    }
    Log.d(TAG, "Register reply. diff=" + diff + " sent= " + sent + " rec=" + received);
  }

  public Stb.RegistrationState getState() {
    return currentState;
  }

  public boolean getOnline() {
    return online;
  }
}
