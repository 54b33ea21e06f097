/*
 * Android bound service that sits between an app and BluetoothLeService. onCreate binds the LE
 * service and registers on EventBus, and onBind stores the API key for the cloud calls and returns
 * a ServiceBinder. Apps discover devices through a timed LE scan and connect through a
 * ConnectionSession kept in pendingConnection. While no session is held, a connected-with-services
 * event builds an instrument automatically. leService is set only when the inner binding
 * completes, so methods that use it need that binding to have finished.
 */
package com.welnemex.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.VariableUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConnectionManager extends Service {

    public static final String EXTRA_API_KEY = "com.welnemex.intent.extras.api_key";
    private final IBinder binder = new ServiceBinder();
    /**
     * Set asynchronously by serviceConnection's onServiceConnected callback.
     */
    BluetoothLeService leService;
    ColorInstrument connectedInstrument;
    /**
     * Holds at most one connection attempt; connect cancels the previous one before starting
     * another.
     */
    private CancelableTask pendingConnection;
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            leService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * The device is disconnected before the error is reported, so a failed attempt does not leave
     * the link open.
     */
    private void abortConnection(BluetoothDevice device, OnErrorListener errorListener, VariableException error) {
        leService.disconnectDevice(device);
        errorListener.onError(error);
    }

    /**
     * Devices are sorted by signal strength before the listener receives them.
     */
    private void finishScan(ScanCallback cb, List<BluetoothDevice> devices, OnDiscoveryListener listener) {
        Log.d("Instrument-SDK", "scan finished");
        leService.stopLeScan(cb);
        leService.sortBySignalStrength(devices);
        listener.onDiscoveryComplete(devices);
    }

    private void onAutoConnectFailed(VariableException e) {
        connectedInstrument = null;
        Log.w("Instrument-SDK", "failed to auto connect: ", e);
    }

    /**
     * The CancelableTask returned by ConnectionSession.connect is kept. Because it stays set after
     * the session ends, onEvent skips auto-connect until multiConnectStop clears it.
     */
    public void connect(final BluetoothDevice device, DeviceConnectionListener listener, final OnErrorListener errorListener) {
        if (pendingConnection != null) {
            pendingConnection.cancel();
        }
        pendingConnection = new ConnectionSession(listener, (error) -> {
            abortConnection(device, errorListener, error);
        }, this, device).connect();
    }

    public ScanCallback discoverBluetoothDevices(OnDiscoveryListener listener, OnErrorListener errorListener) {
        return discoverBluetoothDevices(listener, errorListener, TimeUnit.SECONDS.toMillis(4));
    }

    /**
     * Collects each device that leService.newBluetoothDevice accepts, skipping duplicates with
     * contains. After duration ms (4000 by default) finishScan stops the scan and reports the
     * list. A scan failure removes the pending finish, so the listener gets only the error. The
     * returned callback lets a caller stop the scan early, but the delayed finish stays scheduled.
     */
    public ScanCallback discoverBluetoothDevices(OnDiscoveryListener listener, OnErrorListener errorListener, long duration) {
        List<BluetoothDevice> devices = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper());
        ScanCallback cb = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (leService.newBluetoothDevice(result)) {
                    if (!devices.contains(result.getDevice())) {
                        devices.add(result.getDevice());
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                handler.removeCallbacksAndMessages(null);
                errorListener.onError(new BluetoothDiscoveryException(errorCode));
            }
        };
        leService.startLeScan(null, cb);
        handler.postDelayed(() -> finishScan(cb, devices, listener), duration);
        return cb;
    }

    public BluetoothLeService getBluetoothLEService() {
        return leService;
    }

    /**
     * Drops a stale instrument on read: if the stored one reports it is not connected, the field
     * is cleared and null is returned.
     */
    public ColorInstrument getConnectedPeripheral() {
        if (connectedInstrument != null && !connectedInstrument.isConnected()) {
            connectedInstrument = null;
            return null;
        }
        return connectedInstrument;
    }

    public void multiConnectStop() {
        if (pendingConnection != null) {
            pendingConnection.cancel();
            pendingConnection = null;
        }
    }

    /**
     * Throws RuntimeException if the intent lacks EXTRA_API_KEY. The token is stored statically,
     * so the most recent bind sets it for every caller.
     */
    public IBinder onBind(Intent intent) {
        if (!intent.hasExtra(EXTRA_API_KEY)) {
            throw new RuntimeException("Service must be bound with the EXTRA_API_KEY in the calling intent");
        }
        ColorCloudApi.ApiCredentials.authToken = intent.getStringExtra(EXTRA_API_KEY);
        return binder;
    }

    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    public void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Ignored while a session is held, so a manual connect is not duplicated. On
     * STATE_CONNECTED_WITH_SERVICES, builds the instrument for the event's device type and
     * connects it with no-op callbacks. A failure goes to onAutoConnectFailed, which clears
     * connectedInstrument. All other states are ignored.
     */
    @Subscribe
    public void onEvent(ConnectionStateChangedEvent event) {
        if (pendingConnection != null) {
            return;
        }
        switch (event.getConnectionState()) {
            case ConnectionStateChangedEvent.STATE_CONNECTED_WITH_SERVICES:
                connectedInstrument = BaseColorInstrument.create(event.getBluetoothDevice(), leService, event.getDeviceType());
                ((BaseColorInstrument) connectedInstrument).connect(VariableUtil.parseString(event.getBluetoothDevice()), new DeviceConnectionListener() {
                    @Override
                    public void onStateChange(int state, int reason, Object data) {
                    }

                    @Override
                    public void onDeviceReady(ColorInstrument instrument) {
                    }
                }, this::onAutoConnectFailed);
                return;
        }
    }

    /**
     * Gives bound clients both the LE service and the manager itself.
     */
    public class ServiceBinder extends Binder {
        public BluetoothLeService getLeService() {
            return leService;
        }

        public ConnectionManager getManager() {
            return ConnectionManager.this;
        }
    }
}
