/*
 * Sends UDP datagrams to a multicast group, resolved from the application's "mcast" property, on
 * destination port 5555 through one MulticastSocket bound to a chosen local address and port.
 * setAddress binds the socket, or rebinds it when the port changes, and a port of -1 unbinds it.
 * send binds lazily when a port is known but the socket is gone, and closes the socket after a
 * failed send. close also clears the port, so sends are then dropped with a log until setAddress
 * is called again. setAddress locks the instance, while the send itself locks the socket object.
 */
package com.pelrero.iptv.zappa.common.net;

import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

@Singleton
public class MulticastSocketHelper {

    private static final String TAG = "com.pelrero.iptv.zappa.common.net.MulticastSocketHelper";
    private MulticastSocket socket = null;
    private int dstPort = 5555;
    /**
     * -1 means no local port has been chosen, so send will not try to bind.
     */
    private int srcPort = -1;
    private String srcAddress = "0.0.0.0";
    /**
     * Null when the "mcast" property could not be resolved; setAddress tries to resolve it again.
     */
    private InetAddress address;

    public MulticastSocketHelper() {
        initMulticastAddress();
    }

    private void initMulticastAddress() {
        String mcast = "";
        try {
            mcast = IptvApplication.instance().getProperties().getProperty("mcast");
            address = InetAddress.getByName(mcast);
            Log.d(TAG, "Using multicast address: "+mcast);
        } catch (UnknownHostException e) {
        	address = null;
            Log.e(TAG, "Failed to create multicast address: "+ mcast);
        }
    }

    /**
     * Returns false only when socket.send throws. A null socket is logged but still reports true,
     * so the public send does not call close for it.
     */
    private boolean send(DatagramPacket dp) {
    	boolean result = true;
    	
        // Rebinds when a port is still recorded but the socket is null, for example after an
        // earlier bind in setAddress threw an IOException.
        if (socket == null && srcPort != -1) {
        	setAddress(srcAddress, srcPort);
        }
        
        if (socket != null) {
            synchronized (socket) {
                try {
                    socket.send(dp);
                } catch (Exception e) {
                    Log.e(TAG, "Got exception", e);
		    		result = false;
                }
            }
        } else {
            Log.e(TAG, "send. ignoring, socket is null. port=" + srcPort);
        }
        return result;
    }

    public void close() {
        if (socket != null) {
            Log.e(TAG, "close. will close socket");
            try {
                socket.close();
            } catch (Exception e) {
                Log.d(TAG, "close, got exception: " + e.getMessage());
            }
            // Clearing the port stops send from rebinding on its own; after a failure the caller
            // must call setAddress again.
            srcPort = -1;
            socket = null;
        } else {
            Log.e(TAG, "close. ignoring (null)");
        }
    }

    public void send(byte[] message) {
        DatagramPacket dp = new DatagramPacket(message, message.length, address, dstPort);
        if (!send(dp)) {
        	Log.e(TAG, "Got error, close socket");
        	close();
        }
    }

    synchronized public void setAddress(String srcAddr, int newSrcPort) {
    	
    	Log.d(TAG, "enter setAddress: address="+srcAddr+" port="+newSrcPort);
        if (newSrcPort != -1) {
 	
	        try {

	        	if (address == null)
	        		initMulticastAddress();
	        	
    			// Only a changed port causes a rebind. Calling (A, 6000) and then (B, 6000) keeps
    			// the socket bound to A, and srcAddress stays A.
    			if (newSrcPort != srcPort) {
	        		srcPort = newSrcPort;
	        		srcAddress = srcAddr;
	        		
	                if (socket != null) {
	                	Log.d(TAG, "New multicast src address: "+ srcAddress +" "+srcPort );
	                    socket.close();
	                    socket = null;
	                } else {
	                	Log.d(TAG, "Created multicast socket. src address: "+ srcAddress +" "+srcPort );
	                }
	    			
	    		}
	    		
	    		// Reached with a null socket after the close above, after an earlier failure, or
	    		// on the first call.
	    		if (socket == null) {
			        InetAddress inetAddress = InetAddress.getByName(srcAddr);
			        SocketAddress socketAddress = new InetSocketAddress(inetAddress, srcPort);
			        socket = new MulticastSocket(socketAddress);
			        socket.setReuseAddress(false);
			    }
	    			
	        } catch (IOException e) {
	            Log.d(TAG, "got exception: " + e.getMessage());
	            // srcPort already holds the new value, so a later send retries the bind.
	            socket = null;
	        }
        } else {
        	// -1 unbinds: record it, then close, which sets srcPort to -1 again and drops the
        	// socket.
        	srcPort = newSrcPort;
        	close();
        }
    }
}
