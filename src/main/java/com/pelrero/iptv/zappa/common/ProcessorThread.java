/*
 * Runs every registered IWorkerItem on one background thread. Adding an item starts the thread if
 * it is not already running, and removing the last one stops it. Each pass calls doProcess on all
 * items with one shared timestamp while holding the set's lock. The thread then sleeps 100 ms if
 * wakeUp came during the pass, sleeps timeout ms while the app is visible, or otherwise waits
 * until it is interrupted. wakeUp and app-visibility changes end that pause by interrupting the
 * thread.
 */
package com.pelrero.iptv.zappa.common;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.event.AppVisibleEvent;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.EventId;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.IEventListener;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@Singleton
public class ProcessorThread implements Runnable, IEventListener {

    private static final String TAG = ProcessorThread.class.getName();

    /**
     * The synchronized wrapper does not guard iteration, so run locks the set itself while walking
     * it.
     */
    Set<IWorkerItem> workerItems = Collections.synchronizedSet(new HashSet<IWorkerItem>());
    /**
     * Pause in milliseconds between passes while the app is visible.
     */
    private int timeout = 1000;    // default value.

    private volatile Thread thread;
    private volatile boolean isRunning, isWaiting;
    private volatile boolean appVisible;
    /**
     * Counts wakeUp calls that arrive while a pass is running; reset at the start of each pass.
     */
    private volatile int moreCounter;

    @Inject
    public ProcessorThread(AppVisibleSensor visibleSensor, EventBroker eventBroker) {
        eventBroker.addListener(this, EventId.AppVisibleEvent);
        // Any state other than INACTIVE counts as visible here, while onEvent counts only ACTIVE.
        this.appVisible = visibleSensor.getState() == AppVisibleSensor.State.INACTIVE ? false : true;
    }

    public void addWorkerItem (IWorkerItem listener) {
        workerItems.add(listener);
        // The isRunning check keeps a second add from starting another thread.
        if (!workerItems.isEmpty() && !isRunning) {
            start(timeout);
        }
    }

    public void removeWorkerItem (IWorkerItem listener) {
        workerItems.remove(listener);
        if (workerItems.isEmpty() && isRunning) {
            // stop clears the flag and interrupts the thread, which then exits from its sleep or wait.
            stop();
        }
    }

    public void run() {
        isWaiting = false;
        // A thread that a later start has replaced exits too.
        while (isRunning && thread == Thread.currentThread()) {
            try {
                // call workerItems
                Long now = new Date().getTime();
                isWaiting = false;
                synchronized ( workerItems ) {
                    moreCounter = 0;
                    Iterator<IWorkerItem> iterator = workerItems.iterator();
                    while ( iterator.hasNext() ) {
                        IWorkerItem item = iterator.next();
                        if (item != null) {
                            // Every item in one pass receives the same timestamp, taken before the
                            // lock was acquired.
                            item.doProcess(now);
                        }
                    }
                }
                // go on running; waiting is set first, so a wakeUp from here on interrupts
                isWaiting = true;
                // For example, one wakeUp during the pass leaves moreCounter at 1, so the next
                // pass starts after 100 ms instead of the full pause.
                if (moreCounter == 0) {
                    waitForTrigger();
                } else {
                    Thread.sleep(100);
                }
            } catch (InterruptedException ex) {
                // continue processing
            }
        }
        Log.d(TAG, "Will exit processor thread");
    }

    /**
     * synchronized is needed to call wait; nothing here calls notify, so the wait ends only when
     * stop, wakeUp or onEvent interrupts the thread.
     */
    private synchronized void waitForTrigger() throws InterruptedException {
        if (appVisible) {
            Thread.sleep(timeout);
        } else {
            wait();
        }
    }

    public void start(int timeout) {
        if (! isRunning) {
            this.isRunning = true;
            this.thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        this.isRunning = false;
        thread.interrupt();
    }

    public void wakeUp() {
        // While paused, interrupting ends the sleep or wait at once; during a pass the request is
        // counted so the next pause is the short one.
        if (isWaiting) {
            thread.interrupt();
        } else {
            ++moreCounter;
        }
    }

    @Override
    public void onEvent(IEvent event) {
        if (event instanceof AppVisibleEvent) {
            AppVisibleSensor.State state = ((AppVisibleEvent) event).get();

            boolean oldVisible = this.appVisible;
            this.appVisible = (state == AppVisibleSensor.State.ACTIVE);

            // Only a real change in visibility wakes the thread, so it can switch between timed
            // sleep and untimed wait.
            if ( oldVisible != this.appVisible ) {
                Log.d(TAG, "Got AppActiveEvent. visible=" + appVisible);
                this.wakeUp();
            }
        }
    }
}
