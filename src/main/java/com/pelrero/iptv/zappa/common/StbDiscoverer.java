/*
 * Runs a background thread that calls discover on an Stb built in the constructor. Requested modes
 * set a period in seconds and a number of cycles, and when the cycles run out the mode steps from
 * INITIAL to FOREGROUND to BACKGROUND to OFF. Each cycle is preceded by a burst of discovers 5 s
 * apart. The synchronized requestDiscovererMode is the only place that changes the mode; it starts
 * the thread or interrupts it through discover. The state listener hears of every mode change and
 * every end of a burst, so it must be registered before either can happen, because it is called
 * without a null check.
 */
package com.pelrero.iptv.zappa.common;

import com.google.inject.Inject;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.model.StbData;

import java.util.HashMap;

/*
Triggers discover for Stb model at different interval
Offers possibility to request what mode discoverer should be in (INITIAL, BACKGROUND, FOREGROUND, OFF)
Notifies the state listener on mode changes and when a burst phase is done.
 */

public class StbDiscoverer implements Runnable {

    public static final int BACKGROUND_FREQ = 180;
    private static final int NO_OF_BURSTS = 2;
    private static final int INITIAL_FREQ = 5;
    private static final int FOREGROUND_FREQ = 120;
    private static final int BURST_FREQ = 5;

    public enum DiscovererState {
        OFF, INITIAL, BACKGROUND, FOREGROUND,
    }

    public enum DiscoverState {
        Found, NotFound, Searching,
    }

    private static final String TAG = StbDiscoverer.class.getName();

    private volatile DiscovererState mode = DiscovererState.OFF;

    private volatile boolean isRunning = false;
    private volatile boolean doWait;
    /**
     * Cycle period in milliseconds, also used by isVisible to judge how recent a sighting must be.
     */
    private volatile long frequency;
    /**
     * cycleCountdown counts remaining normal cycles in the current mode; burstCountdown counts the
     * 5 s burst sleeps left before the next normal sleep.
     */
    private volatile int cycleCountdown, burstCountdown;
    private long burstFrequency;

    private long lastDiscover;

    private Thread thread;
    private Stb stb;

    private IDiscovererStateListener stateListener;
    public interface IDiscovererStateListener {
        public void stateChange(DiscovererState s);
        public void burstPhaseDone();
    }

    @Inject
    public StbDiscoverer() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("mac", "FF:FF:FF:FF:FF:FF");
        StbData data = new StbData(map);
        this.stb = new Stb(data, null);
        // 5 s becomes 5000 ms.
        this.burstFrequency = (BURST_FREQ * 1000);
    }

    public void registerStateListener(IDiscovererStateListener listener) {
        this.stateListener = listener;
    }

    private void discover(int freq, int times, boolean enforce) {
        // The period is given in seconds and stored in milliseconds, so BACKGROUND_FREQ 180 gives
        // 180000.
        this.frequency = freq * 1000;
        this.cycleCountdown = times;
        Log.d(TAG, "discover() called. freq=" + this.frequency + " no=" + times + "interrupt=" + enforce + " isRunning=" + this.isRunning);
        if ( !this.isRunning ) {
            this.isRunning = true;
            this.thread = new Thread(this);
            this.thread.start();
        } else if( enforce ) {
            this.thread.interrupt();
        }
    }

    public void run() {
        this.isRunning = true;
        this.doWait = false;
        this.burstCountdown = NO_OF_BURSTS;
        // Marked Found when the thread starts and NotFound when its loop exits.
        this.stb.setDiscoverState(DiscoverState.Found);
        while( this.isRunning ) {
            try {
                if( this.doWait ) {
                    Log.d(TAG, "Will pause discover thread...");
                    waitForTrigger();
                }
                this.stb.discover();
                this.lastDiscover = System.currentTimeMillis();

                // Trace for INITIAL with 2 cycles: three discovers per cycle (two burst sleeps of
                // 5 s, then one 5 s cycle sleep); after the second cycle sleep the count is 0 and
                // the next pass switches to FOREGROUND.
                if ( this.mode == DiscovererState.INITIAL &&
                        this.cycleCountdown < 1)
                {
                    this.requestDiscovererMode(DiscovererState.FOREGROUND, false);
                }
                // This check sees the cycle count that the FOREGROUND switch above has just reset
                // to 2, so one pass never skips from INITIAL straight to BACKGROUND.
                if ( this.mode == DiscovererState.FOREGROUND &&
                        this.cycleCountdown < 1)
                {
                    this.requestDiscovererMode(DiscovererState.BACKGROUND, false);
                } else {
                    if ( this.mode == DiscovererState.BACKGROUND &&
                            this.cycleCountdown < 1) {
                        this.requestDiscovererMode(DiscovererState.OFF, false);
                    }
                }

                if( this.burstCountdown > 0) {
                    this.burstCountdown--;
                    Thread.sleep(this.burstFrequency);
                    // The listener is told just after the second burst sleep, before the first
                    // normal sleep of the cycle.
                    if ( this.burstCountdown == 0 ) {
                        this.stateListener.burstPhaseDone();
                    }
                } else {
                    this.cycleCountdown--;
                    Thread.sleep( this.frequency );
                    this.burstCountdown = NO_OF_BURSTS; // setup a burst phase before "normal" execution.
                }
            } catch( java.lang.InterruptedException e ) {
                // continue
                Log.d(TAG, "Was interrupted. A normal case." + e.getMessage());
                // Every interruption, including one that ends a wait after OFF, restarts with a
                // full burst.
                this.burstCountdown = NO_OF_BURSTS; // setup a burst phase before "normal" execution.
            }
        }
        this.isRunning = false;
        this.stb.setDiscoverState(DiscoverState.NotFound);
    }

    private synchronized void waitForTrigger() throws InterruptedException {
        this.wait();
    }

    public void requestDiscovererMode(DiscovererState state) {
        this.requestDiscovererMode(state, true);
    }

    public DiscovererState getDiscovererMode() {
        return this.mode;
    }

    /**
     * Transitions only happen when the requested mode differs from the current one. BACKGROUND is
     * accepted only from INITIAL or FOREGROUND, and any refused request is logged below.
     */
    private synchronized void requestDiscovererMode( DiscovererState state, boolean enforce ) {
        DiscovererState old = this.mode;
        if ( state != this.mode ) {
            if (state == DiscovererState.INITIAL)
            {
                this.mode = state;
                this.doWait = false;
                this.discover(INITIAL_FREQ, NO_OF_BURSTS, true);
            } else if (state == DiscovererState.OFF) {
                this.mode = state;
                // The interrupt makes the loop reach the doWait check, where the thread waits
                // until a later request interrupts it again.
                this.doWait = true;
                this.thread.interrupt();
            } else if (state == DiscovererState.BACKGROUND) {
                if ( this.mode == DiscovererState.INITIAL ||
                     this.mode == DiscovererState.FOREGROUND)
                {
                    this.mode = state;
                    this.doWait = false;
                    this.discover(BACKGROUND_FREQ, 1, enforce);
                }
            } else if (state == DiscovererState.FOREGROUND) {
                this.mode = state;
                this.doWait = false;
                // only interrupt the thread if transition is not from INITIAL
                this.discover(FOREGROUND_FREQ, NO_OF_BURSTS, old == DiscovererState.INITIAL ? false : enforce );
            }
            if ( state != this.mode ) {
                Log.w(TAG, "Unhandeled state transition, current: " + this.mode + " requested: " + state);
            }
        }
        if ( old != this.mode) {
            this.stateListener.stateChange(this.mode);
            Log.d(TAG, "old state=" + old + " new state=" + this.mode +
                    " freq=" + this.frequency + " times=" + this.cycleCountdown + " enforce=" + enforce);
        }
    }

    /**
     * The thread not running counts as visible. Otherwise, with a BACKGROUND period of 180000 ms,
     * an Stb last seen up to 190 s before the latest discover still counts as visible.
     */
    public boolean isVisible(Stb s) {
        boolean visible = true;
        long diff = this.lastDiscover - s.getData().getLastSeen();
        if( !this.isRunning || diff <= this.frequency + 10000 ) {
            visible = true;
        } else {
            visible = false;
        }
        return visible;
    }

    // debug
    public void debug() {
        Log.d(TAG, "*** mode=" + this.mode );
        Log.d(TAG, "*** isRunning="+this.isRunning);
        Log.d(TAG, "*** burstFrequency="+this.burstFrequency);
        Log.d(TAG, "*** frequency="+this.frequency);
        Log.d(TAG, "*** cycleCountdown="+this.cycleCountdown);
        Log.d(TAG, "*** burstCountdown="+this.burstCountdown);
    }

}
