/*
 * Runs an HTTP server on a port chosen by the operating system, only while the device is online
 * and the app is visible. Online and visibility changes arrive as events and update two flags.
 * evaluateServiceState turns those flags into startThread or stopThread, which share isRunning and
 * stopPending under the object lock. startThread launches the accept loop in run() and the
 * MulticastPinger; run() binds the socket and publishes the address and port through the multicast
 * helper. stopThread defers shutdown by 10 seconds, so a quick return to the running state cancels
 * it. startService must be called once to apply the initial state.
 */
package com.pelrero.iptv.zappa.common.net;

import com.google.inject.Inject;
import com.pelrero.iptv.zappa.common.AppVisibleSensor;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.OnlineSensor;
import com.pelrero.iptv.zappa.common.event.AppVisibleEvent;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.EventId;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.IEventListener;
import com.pelrero.iptv.zappa.common.event.OnlineEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.ConnectionClosedException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * HTTP server serving image, remote and hello requests. It runs while the device is online
 * and the app is visible, and announces its address through the multicast socket.
 */
public class HttpServer implements Runnable, IEventListener {
    private static final String TAG = "com.pelrero.iptv.zappa.common.net.HttpServer";

    private Thread thread;
    private ServerSocket serverSocket;
    /**
     * Set by startThread and cleared by the stop timer, by repeated accept failures or by a failed
     * bind; run() loops while it is true.
     */
    private boolean isRunning = false;
    private BasicHttpProcessor httpproc = null;
    private BasicHttpContext httpContext = null;
    private HttpService httpService = null;
    private HttpRequestHandlerRegistry registry = null;
    /**
     * Stays -1 until run() has bound the socket.
     */
    private int serverPort = -1;
    private Timer timer = null;
    /**
     * True from the moment a stop is scheduled until the timer task runs or startThread cancels
     * it.
     */
    private boolean stopPending = false;
    private boolean online;
    private OnlineSensor onlineSensor; 
    private boolean appVisible;

    private MulticastSocketHelper multicastSocket; 
    private MulticastPinger multicastPinger; 

    @Inject
    public HttpServer(RemoteHandler cmdHandler, IconProvider iconProvider,
            HelloProvider helloProvider, MulticastSocketHelper multicastSocket,
            OnlineSensor onlineSensor, AppVisibleSensor appVisibleSensor,
             EventBroker eventBroker) {
                 
        eventBroker.addListener(this, EventId.AppVisibleEvent);
        eventBroker.addListener(this, EventId.OnlineEvent);

        online = onlineSensor.isOnline();
        this.onlineSensor = onlineSensor;
        // Every visibility state except INACTIVE counts as visible.
        appVisible = appVisibleSensor.getState() != AppVisibleSensor.State.INACTIVE;
        
        try {
            this.multicastSocket = multicastSocket;
            multicastPinger = new MulticastPinger(multicastSocket);
            httpproc = new BasicHttpProcessor();
            httpContext = new BasicHttpContext();
            httpproc.addInterceptor(new ResponseDate());
            httpproc.addInterceptor(new ResponseServer());
            httpproc.addInterceptor(new ResponseContent());
            httpproc.addInterceptor(new ResponseConnControl());
            httpService = new HttpService(
                    httpproc,
                    new DefaultConnectionReuseStrategy(),
                    new DefaultHttpResponseFactory());
            registry = new HttpRequestHandlerRegistry();
            // The registry matches these patterns against the request path, with * as a wildcard,
            // so /image and /image/... both reach iconProvider.
            registry.register("/image*", iconProvider);
            registry.register("/remote*", cmdHandler);
            registry.register("/hello*", helloProvider);
            
            httpService.setHandlerResolver(registry);
        } catch (Exception e) {
            Log.e(TAG, "Exception in init", e);
        }
      }
    
    /**
     * Returns the first non-loopback address of any interface, in the order the platform lists
     * them, or null when there is none or the lookup fails.
     */
    private String getLocalIpAddress(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress>enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    @Override
    public void run() {
        // timestamp and ctr limit restarts: more than 5 failures within 2 seconds of the window
        // start end the loop.
        long timestamp = System.currentTimeMillis();
        int ctr = 0;
        try {
            serverSocket = new ServerSocket(0); // 0: Tell OS that we want next available port
            serverPort = serverSocket.getLocalPort();
            // The published address comes from the online sensor, not from the bound socket.
            multicastSocket.setAddress(onlineSensor.getIpAddress(), serverPort);
            Log.i(TAG, "Server address: "+onlineSensor.getIpAddress() + ":" + serverPort);
        } catch (Exception e) {
          Log.e(TAG, "Got exception - will exit thread", e);
          // With isRunning false, the loop below is skipped and the pinger is stopped straight
          // away.
          isRunning = false;
        }

        while (isRunning) {
            DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();                
            try {
                Socket socket = serverSocket.accept();
                serverConnection.bind(socket, new BasicHttpParams());
                // Each connection serves a single handleRequest call; the finally block shuts it
                // down afterwards.
                httpService.handleRequest(serverConnection, httpContext);
            } catch (ConnectionClosedException e) {
                Log.d(TAG, "Client closed connection.");
            } catch (Exception e) {
                if (isRunning) {
                    long now = System.currentTimeMillis();
                    // Example: a failure more than 2000 ms after the window start opens a new
                    // window with ctr 0; the sixth failure inside one window closes the socket and
                    // ends the loop.
                    if (now - timestamp > 2000) {
                        timestamp = now;
                        ctr = 0;
                    } else {
                        if (++ctr > 5) {
                            isRunning = false;
                            try {
                                serverSocket.close();
                            } catch (IOException ioe) {
                            }
                        }
                    }
                    Log.e(TAG, "Got exception - will " + (isRunning ? "restart" : "exit") + " thread", e);
                } else {
                    Log.d(TAG, "HTTP server stopped...");
                }
            } finally {
                try {
                    serverConnection.shutdown();
                } catch (IOException e) {
                }
            }
        }
        // Exit thread..
        multicastPinger.stopThread();
    }

    /**
     * Three cases: when not running, it starts both threads; when running with a pending stop, it
     * cancels the timer so the server keeps going; when running with no pending stop, the request
     * is ignored.
     */
    private synchronized void startThread() {
        Log.d(TAG, "startThread isRunning=" + isRunning + " stopPending=" + stopPending);        
        if (!isRunning) {
            isRunning = true;            
            thread = new Thread(this);
            thread.start();            
            multicastPinger.startThread();
            Log.d(TAG, "Processing start request...");            
        } else {
            if (stopPending) {
                stopPending = false;
                if (timer != null) {
                    timer.cancel();
                    Log.d(TAG, "Got start request, cancel pending stop...");                    
                }
            } else {
                Log.d(TAG, "Ignoring start request, already started...");                
            }
        }
    }

    /**
     * Shutdown is deferred by 10 seconds on a Timer thread. Example: visibility lost at time 0
     * schedules the stop for 10 s; visibility back at 4 s reaches startThread with stopPending
     * true, which cancels the timer and leaves the server running.
     */
    private synchronized void stopThread() {
        Log.d(TAG, "stopThread isRunning=" + isRunning + " stopPending=" + stopPending);        
        if (isRunning && !stopPending) {
            timer = new Timer();
            stopPending = true;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The flag is checked again here because the task runs outside the lock, and
                    // startThread may have cleared it.
                    if (stopPending) {
                        stopPending = false;
                        try {
                            // Clearing isRunning first lets run() treat the exception from the
                            // closed socket as a stop rather than a failure.
                            isRunning = false;
                            Log.d(TAG, "Processing stop request...");
                            multicastPinger.stopThread();
                            multicastSocket.setAddress("", -1);
                            multicastSocket.close();
                            try {
                                // Closing the server socket unblocks accept in run(), which then
                                // leaves its loop and stops the pinger again, a call that does
                                // nothing once the pinger is stopped.
                                serverSocket.close();
                            } catch (IOException e) {
                              Log.e(TAG, "stopThread got exception", e);
                            }
                            thread.interrupt();
                            timer.cancel();
                            timer = null;
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }, new Date(System.currentTimeMillis() + 10000));
        } else {
            Log.d(TAG, "Ignoring stop request, already stopped...");            
        }
    }

    @Override
    public void onEvent(IEvent<?> event) {
        // Starts true, so any visibility state other than INACTIVE sets appVisible to true.
        boolean visible = true;
        if (event instanceof AppVisibleEvent) {
            AppVisibleSensor.State visibleState = ((AppVisibleEvent)event).get();
            Log.d(TAG, "Visible event " + visibleState);
            if (visibleState == AppVisibleSensor.State.INACTIVE) {
                visible = false;
            }
            if (visible != appVisible) {
                appVisible = visible;
                evaluateServiceState();
            }
        } else if (event instanceof OnlineEvent) {
            OnlineSensor.State onlineState = ((OnlineEvent)event).get();
            // Both ONLINE and ENTER_ONLINE count as online here.
            boolean newOnline = (onlineState == OnlineSensor.State.ONLINE || onlineState == OnlineSensor.State.ENTER_ONLINE);
            Log.d(TAG, "Online event " + onlineState + " online=" + newOnline);            
            // Only a change of either flag triggers evaluation, so repeated events with the same
            // state have no effect.
            if (online != newOnline) {
                online = newOnline;
                evaluateServiceState();
            }
        }
    }

    /**
     * Going offline and becoming invisible both take the same deferred stopThread path; the server
     * is started only when both flags are true.
     */
    private void evaluateServiceState() {
        if (!online) {
            stopThread(); // Hard stop the server
        } else if (!appVisible) {
            stopThread();
        } else
            startThread();
    }
    
    /**
     * Applies the state read in the constructor, since events only trigger evaluation when a flag
     * changes.
     */
    public void startService() {
        evaluateServiceState();
    }
}
