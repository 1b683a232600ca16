/*
 * Runs on its own thread: the greeting goes out once at start, then the ping every 10 seconds
 * until the thread is interrupted. startThread and stopThread check isRunning, so a second start
 * or stop does nothing, and a stop followed by a start creates a new thread.
 */
package com.pelrero.iptv.zappa.common.net;

/**
 * Sends a keep-alive message through the multicast socket every 10 seconds.
 */
public class MulticastPinger implements Runnable {
    
    private boolean doRun;
    private boolean isRunning;
    private Thread thread;
    
    private MulticastSocketHelper multicastSocket; 
    
    public MulticastPinger(MulticastSocketHelper multicastSocket) {
        this.multicastSocket = multicastSocket;
    }

    @Override
    public void run() {
        doRun = true;
        
        multicastSocket.send("Zappa says hello".getBytes());
        
        while (doRun) {            
            multicastSocket.send("123456789".getBytes());
            try {
                // An interrupt during this sleep is what ends the loop, and stopThread relies on
                // it.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                doRun = false;
            }
        }
    }
    
    public void startThread() {
        if (!isRunning) {
            isRunning = true;            
            thread = new Thread(this);
            thread.start();
        }
    }
    
    public void stopThread() {       
        if (isRunning) {
            isRunning = false;
            thread.interrupt();
        }
    }
}
