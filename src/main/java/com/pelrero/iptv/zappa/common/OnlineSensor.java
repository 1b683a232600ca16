/*
 * Tracks whether the device is connected over Wi-Fi and whether the app is active, and holds a
 * Wi-Fi lock while both are true. Connectivity broadcasts arrive in onReceive and app-visibility
 * events in onEvent. Both feed the synchronized checkConnectivity, which is the one place that
 * updates connected and active, adjusts the lock, asks WifiManager to reconnect when the app is
 * active but offline, and publishes OnlineEvents when the connection flips. isWifiConnected also
 * refreshes the cached MAC, IP and SSID that the getters return.
 */
package com.pelrero.iptv.zappa.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.event.AppVisibleEvent;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.EventId;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.IEventListener;
import com.pelrero.iptv.zappa.common.event.OnlineEvent;

@Singleton
public class OnlineSensor extends BroadcastReceiver implements IEventListener {

    private static final String TAG = OnlineSensor.class.getName();

    // current state
    private boolean connected;

    // Network services
    WifiManager wifiMgr;

    private WifiManager.WifiLock wifiLock;
    ConnectivityManager connectivityMgr;
    private ConnectionChangeReceiver wifiWatcher;

    AppVisibleSensor appVisible;
    AppVisibleSensor.State visibleState;

    private EventBroker eventBroker;

    /**
     * Set true in the constructor; afterwards true only while the last AppVisibleEvent carried the
     * ACTIVE state.
     */
    private boolean active = false;
    /**
     * Written only while a Wi-Fi connection is seen, so after a disconnect it keeps the last
     * network's name; macAddress behaves the same way.
     */
    private String ssid = "";
    private String macAddress;
    /**
     * Unlike ssid, reset to an empty string whenever isWifiConnected finds no Wi-Fi connection.
     */
    private String ipAddress;

    public enum State {
        ENTER_ONLINE, ONLINE, OFFLINE,
    }

    @Inject
    public OnlineSensor(ContextHelper contextWrapper, AppVisibleSensor appVisible, EventBroker eventBroker) {
        this.appVisible = appVisible;
        this.eventBroker = eventBroker;

        eventBroker.addListener(this, EventId.AppVisibleEvent);
        visibleState = appVisible.getState();

        wifiMgr = (WifiManager) contextWrapper.getContext().getSystemService(Context.WIFI_SERVICE);
        // The lock is only created here; checkConnectivity decides when it is acquired or
        // released.
        wifiLock = wifiMgr.createWifiLock("wifilock");

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityMgr = (ConnectivityManager) contextWrapper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // From here on every CONNECTIVITY_ACTION broadcast calls onReceive on this instance.
        contextWrapper.getContext().registerReceiver(this, intentFilter);
        active = true;
        // active starts true whatever the visible state read above, so only firstCall = true keeps
        // the first check from returning early; lock and reconnect handling therefore run once at
        // startup.
        this.checkConnectivity(isWifiConnected(), active, true);
    }

    /**
     * Creates the receiver once and registers it for four Wi-Fi actions; a second call registers
     * the same instance again.
     */
    private void registerWifiWatcher(ContextHelper contextWrapper) {

        if (wifiWatcher == null) {
            wifiWatcher = new ConnectionChangeReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        contextWrapper.getContext().registerReceiver(wifiWatcher, intentFilter);
    }

    public String getSSID() {
        return ssid;
    }

    public String getMacAddress() {
        return macAddress;
    }

    private synchronized void checkConnectivity(boolean newConnected, boolean newActive, boolean firstCall) {

        // did connected change
        boolean connectedChanged = false;
        // connected defaults to false, so on the first call a device already on Wi-Fi counts as a
        // change and listeners get ENTER_ONLINE then ONLINE.
        if (connected != newConnected) {
            connectedChanged = true;
        }

        // firstCall bypasses this early return even when neither value differs.
        if ( !connectedChanged && newActive == active && !firstCall ) {
            // nothing changed.
            return;
        }

        this.connected = newConnected;
        this.active = newActive;
        Log.d(TAG, "checkConnectivity connected=" + this.connected + "active=" + this.active);

        // manipulate wifi lock, so we don't turn off wifi during visible new state
        try {
            // The lock is acquired only while connected, and released whenever the app is not
            // active, online or not.
            if (connected && active) {
                if (!wifiLock.isHeld()) {
                    Log.d(TAG, "Aquire wifi lock");
                    wifiLock.acquire();
                }
            } else if (!active) {
                if (wifiLock.isHeld()){
                    wifiLock.release();
                    Log.d(TAG, "Release wifi lock. State=" + wifiLock.isHeld());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to manipulete wifi lock. active:"  + active);
        }
        // check if we should poll for new network
        try {
            // Active but offline: if Wi-Fi is enabled, a reconnect is requested; each later
            // broadcast or event that reaches this point requests it again.
            if (active && ! connected) {
                boolean isEnabled = wifiMgr.isWifiEnabled();
                if ( isEnabled ) {
                    wifiMgr.reconnect();
                    Log.d(TAG, "Visible - not online. Wifi is enabled...");
                } else {
                    Log.d(TAG, "Visible - not online. Wifi is NOT enabled");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to manipulete wifi mgr." + active + " " + e.getMessage());
        }

        if (connectedChanged) {
            Log.d(TAG, "Connected changed:" + connected + " will notify listeners");
            // Listeners are notified on a fresh thread, outside this lock and the broadcast
            // callback, with the value from this call.
            final boolean nowConnected = connected;
            new Thread(new Runnable() {
                public void run() {
                    if (nowConnected) {
                        // Both events are published in this order on the same thread, so
                        // ENTER_ONLINE always reaches listeners before ONLINE.
                        eventBroker.publish(new OnlineEvent(State.ENTER_ONLINE), true);
                        eventBroker.publish(new OnlineEvent(State.ONLINE), true);
                    } else {
                        eventBroker.publish(new OnlineEvent(State.OFFLINE), true);
                    }
                }
            }).start();
        }
    }

    public boolean isOnline() {
        return connected;
    }

    @Override
    public void onEvent(IEvent event) {
        if (event instanceof AppVisibleEvent) {
            AppVisibleSensor.State state = ((AppVisibleEvent) event).get();
            Log.d(TAG, "onEvent. App visible event. state=" + state);
            // Reuses the stored connected value, so only the active flag can change here and the
            // network is not re-read.
            checkConnectivity(this.connected, state == AppVisibleSensor.State.ACTIVE, false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive. Connectivity changed event. connected=" + this.connected + " active=" + this.active);
        // Keeps the current active flag and re-reads the network, so only the connected value can
        // change.
        checkConnectivity(isWifiConnected(), this.active, false);
    }

    private boolean isWifiConnected() {
        boolean connected = false;
        try {
            NetworkInfo ni = this.connectivityMgr.getActiveNetworkInfo();
            // Only a connected network whose type name is WIFI counts; any other active network
            // type gives false.
            if (ni != null && ni.isConnected() && ni.getTypeName().equalsIgnoreCase("WIFI")) {
                connected = true;

                WifiInfo wifiInfo = this.wifiMgr.getConnectionInfo();
                this.macAddress = wifiInfo.getMacAddress();

                // The int holds the address with its lowest byte first; for example 0x0100A8C0
                // becomes 192.168.0.1.
                int value = wifiInfo.getIpAddress();
                this.ipAddress = String.format("%d.%d.%d.%d",
                        (value & 0xff),(value >> 8 & 0xff),
                        (value >> 16 & 0xff),(value >> 24 & 0xff));

                Log.d(TAG, "Got address: " + this.ipAddress);

                this.ssid = wifiInfo.getSSID();
            } else {
                this.ipAddress = "";
            }
        } catch( Exception e ) {
            Log.e(TAG, "error: ", e);
        }
        return connected;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Only logs Wi-Fi network, Wi-Fi and supplicant state changes; it does not call
     * checkConnectivity.
     */
    private class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Inside Broadcast Reciever " + intent);

            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                Log.d(TAG, "Network state, State " + networkInfo.getState());
            }  else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // -1 is the fallback when the intent carries no such extra.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                Log.d(TAG, "Wifi state, State " + state);
            }  else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, -1);
                Log.d(TAG, "Supplicant state, State " + state);
            }
        }
    }
}
