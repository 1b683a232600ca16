/*
 * Serves a dump of the device log to a client on the loopback interface, port 61890, while debug
 * logging is enabled and the device is online. Online changes arrive as OnlineEvent and drive
 * evaluateOnlineState. That method starts a fresh thread running run(), or stops it by clearing
 * running, closing the shared serverSocket and interrupting the thread. For each connection, run()
 * reads one line, publishes a DebugEvent and waits two seconds. It then copies logcat output to
 * the client and closes the socket.
 */
package com.pelrero.iptv.zappa.common.net;

import com.google.inject.Inject;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.OnlineSensor;
import com.pelrero.iptv.zappa.common.event.DebugEvent;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.EventId;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.IEventListener;
import com.pelrero.iptv.zappa.common.event.OnlineEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DebugServer implements Runnable, IEventListener {
    private static String TAG = DebugServer.class.getName(); 
    
    private Thread thread;
    /**
     * running and serverSocket are written both by the server thread and by the thread that
     * delivers events.
     */
    private boolean running = false;
    private ServerSocket serverSocket;
    private boolean online = false;
    private EventBroker eventBroker;
    
    @Inject
    public DebugServer(OnlineSensor onlineSensor, EventBroker eventBroker) {
        this.eventBroker = eventBroker;
        // When debug logging is off, no listener is registered and no thread is started, so the
        // object does nothing.
        if (Log.isLoggable(android.util.Log.DEBUG)) {
            eventBroker.addListener(this, EventId.OnlineEvent);
            evaluateOnlineState(onlineSensor.isOnline());
        }
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(61890, 50, InetAddress.getLoopbackAddress());
            running = true;
            // Connections are handled one after another on this thread; a second client waits in
            // the backlog of 50 until the current dump ends.
            while (running) {
                Socket socket = serverSocket.accept();            
                BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                PrintWriter output = new PrintWriter(socket.getOutputStream(), true); // true means "autoflush"
                // The line's content is discarded; it only marks that the client has asked for a
                // dump.
                input.readLine();
                Log.d(TAG, "Got Request");
                eventBroker.publish(new DebugEvent(), true);
                // The pause lets log output written after the DebugEvent is published land in the
                // dump taken below.
                Thread.sleep(2000);
                Log.d(TAG, "Request debug stat");
                // -v time prefixes each line with its time, -d dumps the buffer and exits instead
                // of following it, and -t 1500 keeps only the latest 1500 lines.
                String logCommand = "logcat -v time -d ";
                logCommand += "-t 1500";
                
                Process process = Runtime.getRuntime().exec(logCommand);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = "";
                String appFilter = "com.pelrero.iptv";
                // Because appPassed starts true, each line logcat prints is written to the client;
                // the appFilter check only matters when the flag starts false.
                boolean appPassed = true; 
                while ((line=bufferedReader.readLine()) != null) {
                   if (!appPassed && line.indexOf(appFilter) > -1) {
                     appPassed = true;
                   }
                   if (appPassed) {
                       output.println(line);
                   }
                }
                socket.close();
            }
            serverSocket.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // a failure while running would leave the port bound for the next start
            try {
                // When running is false, the stop path in evaluateOnlineState has already closed
                // the socket, and that close is what made accept throw.
                if (running && serverSocket != null)
                    serverSocket.close();
            } catch (IOException ioe) {
            }
        }
    }
    
    @Override
    public void onEvent(IEvent<?> event) {
        if (event instanceof OnlineEvent) {
            OnlineSensor.State onlineState = ((OnlineEvent)event).get();
            evaluateOnlineState(onlineState == OnlineSensor.State.ONLINE);
        }
    }    

    private void evaluateOnlineState(boolean newOnline) {
        // Repeated reports of the same state are ignored, so at most one server thread is started
        // per offline-to-online change.
        if (newOnline != online) {
            online = newOnline;
            if (online) {
                thread = new Thread(this);
                thread.start();
            } else {
                if (thread != null) {
                    running = false;
                    try {
                        // Closing the socket makes a blocked accept throw; the interrupt ends the
                        // two-second sleep if a request is in progress.
                        if (serverSocket != null)
                            serverSocket.close();
                    } catch (IOException e) {
                    }
                    thread.interrupt();
                }
            }
        }
    }
}
