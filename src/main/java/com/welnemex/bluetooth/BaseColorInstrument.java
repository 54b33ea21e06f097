/*
 * Shared base for Bluetooth colour instruments. A factory picks the concrete subclass by device
 * type, and each instance wraps one BluetoothDevice together with the BLE service used to reach
 * it. Request methods store a one-shot listener and ask the service to read a characteristic. The
 * reading comes back as an EventBus event, which the matching subscriber filters by device
 * address, delivers and then clears. The constructor starts a 90-second keep-alive loop on the
 * main looper and registers on the default EventBus, and the instance unregisters itself once it
 * sees its own device disconnect.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.welnemex.error.OnErrorListener;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.web.FirmwareReadEvent;
import com.welnemex.util.VariableUtil;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

abstract class BaseColorInstrument implements ColorInstrument {
    protected final BluetoothLeService service;
    private final BluetoothDevice device;
    private OnDisconnectListener disconnectListener;
    private OnBatteryLevelCaptureListener batteryListener;
    private OnChargingIndicationListener chargingListener;
    private FirmwareReadEvent firmwareEvent;
    private OnButtonPressListener buttonPressListener;
    /**
     * A null value means keep-alive is off; setKeepAlive checks it so that a second loop is never
     * scheduled.
     */
    private KeepAliveHandler keepAliveHandler;

    BaseColorInstrument(BluetoothDevice device, BluetoothLeService service) {
        this.device = device;
        this.service = service;
        setKeepAlive(true);
        EventBus.getDefault().register(this);
    }

    /**
     * An unknown device type throws IllegalArgumentException instead of returning null.
     */
    public static BaseColorInstrument create(BluetoothDevice device, BluetoothLeService bluetoothLeService, int deviceType) {
        switch (deviceType) {
            case BlueGeckoController.Devices.SPECTRO:
                return new SpectroDevice(device, bluetoothLeService);
            case BlueGeckoController.Devices.COLOR_MUSE:
                return new BluetoothColorDevice(device,bluetoothLeService);
            case BlueGeckoController.Devices.COLOR_MUSE_PRO:
                return new SpectroScanTask(device, bluetoothLeService);
        }
        throw new IllegalArgumentException("invalid variable device type");
    }

    abstract ColorInstrument connect(final String serial, DeviceConnectionListener listener, final OnErrorListener errorListener);

    protected abstract int toBatteryLevel(double voltage);

    /**
     * Events are posted for every connected device, so the address check drops readings from other
     * devices. The listener is cleared after one delivery, so a later reading that nobody
     * requested is not reported, and a reading that arrives with no request pending is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChargingIndicatorRead(BatteryChargingIndicatorReadEvent event) {
        if (!event.getBluetoothDevice().getAddress().equals(device.getAddress())) {
            return;
        }
        if (chargingListener != null) {
            chargingListener.onChargeIndication(this, event.isChargingComplete(), event.isCharging());
            chargingListener = null;
        }
    }

    /**
     * The raw voltage is converted by the subclass's toBatteryLevel, and both the level and the
     * voltage are passed on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBatteryVoltageRead(BatteryVoltageReadEvent event) {
        if(!event.getDevice().getAddress().equals(device.getAddress())) {
            return;
        }
        if (batteryListener != null) {
            double voltage = event.getVoltage();
            batteryListener.onBatteryLevel(this, toBatteryLevel(voltage), voltage);
            batteryListener = null;
        }
    }

    /**
     * Unlike the battery and charging listeners, this listener is not cleared, so every press is
     * reported until the listener is replaced.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onButtonPressed(ButtonPressedEvent event) {
        if (!event.getBluetoothDevice().equals(this.device)) {
            Log.d("Instrument-SDK", "ignoring button press from different colorimeter");
            return;
        }
        if (buttonPressListener != null) {
            buttonPressListener.onButtonPress(this);
        }
    }

    /**
     * Only STATE_DISCONNECTED is acted on. After the listener is notified, the instance leaves the
     * EventBus and receives no further events, including those from a later reconnection of the
     * same device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStateChanged(ConnectionStateChangedEvent event) {
        if (!event.getBluetoothDevice().getAddress().equals(device.getAddress())) {
            return;
        }
        switch (event.getConnectionState()) {
            case BluetoothProfile.STATE_DISCONNECTED: {
                if (disconnectListener != null) {
                    disconnectListener.onDisconnect(device);
                }
                EventBus.getDefault().unregister(this);
                return;
            }
        }
    }

    /**
     * Keeps the latest firmware event for getFirmwareText. With no threadMode given, this runs on
     * the thread that posted the event.
     */
    @Subscribe
    public void onFirmwareRead(FirmwareReadEvent event) {
        if (!event.getBluetoothDevice().getAddress().equals(device.getAddress())) {
            return;
        }
        this.firmwareEvent = event;
    }

    @Override
    public abstract void requestCalibration(OnColorCaptureListener callback, OnErrorListener onErrorListener);

    @Override
    public abstract void requestColorScan(OnColorCaptureListener callback, OnErrorListener onErrorListener);

    @Override
    public void disconnect() {
        service.disconnectDevice(getPeripheral());
    }

    @Override
    public BluetoothDevice getPeripheral() {
        // requireNonNull throws NullPointerException if no device was supplied.
        return Objects.requireNonNull(device);
    }

    @Override
    public ScanCount getScanCounts() {
        return null;
    }

    @Override
    public String getSerial() {
        return VariableUtil.parseString(device);
    }

    @Override
    public boolean isConnected() {
        return service.isDeviceConnected(device);
    }

    @Override
    public void requestBattery(OnBatteryLevelCaptureListener callback) {
        batteryListener = callback;
        service.readCharacteristic(device, Characteristics.BATTERY);
    }

    @Override
    public void requestChargingIndication(OnChargingIndicationListener callback) {
        chargingListener = callback;
        service.readCharacteristic(device, Characteristics.STATUS_CHARGING);
    }

    @Override
    public void setButtonPressListener(OnButtonPressListener callback) {
        this.buttonPressListener = callback;
    }

    @Override
    public void setDisconnectListener(OnDisconnectListener callback) {
        disconnectListener = callback;
    }

    @Override
    public void setKeepAlive(boolean enabled) {
        // Enabling while keep-alive is already running does nothing. The message carries the
        // interval in arg1, the service in obj and the device in its data bundle, so the static
        // handler needs no reference to this instance. Disabling removes the queued what=1
        // messages and drops the handler, so a later enable starts a fresh loop.
        if (enabled) {
            if (keepAliveHandler == null) {
                keepAliveHandler = new KeepAliveHandler(Looper.getMainLooper());
                // arg1 holds 90 × 1000 = 90000 ms, which is also reused as the delay on every
                // later tick.
                Message m = Message.obtain(keepAliveHandler, 1, (int) TimeUnit.SECONDS.toMillis(90), -1, service);
                m.setData(new Bundle());
                m.getData().putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                // 1.5 minutes
                keepAliveHandler.sendMessageDelayed(m, m.arg1);
            }
            return;
        }
        if (keepAliveHandler != null) {
            keepAliveHandler.removeMessages(1);
            keepAliveHandler = null;
        }
    }

    @Override
    public String getFirmwareText(Context context) {
        // Returns the fixed text "XX.XX" until a FirmwareReadEvent for this device has arrived.
        if (firmwareEvent == null) {
            return "XX.XX";
        }
        return firmwareEvent.getFirmwareText(context);
    }

    private static class KeepAliveHandler extends Handler {
        public KeepAliveHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each tick sends a connection confirm and an RSSI request, then queues a copy of the
         * message for another arg1 ms. A copy is needed because the Looper recycles the original
         * after handling it. The copy is queued even when no controller is found. Once the device
         * is no longer connected, no copy is queued and the loop ends.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                Log.e("Instrument-SDK", "ignoring keep alive. no bluetooth device");
                return;
            }
            BluetoothLeService service = (BluetoothLeService) msg.obj;
            if (service.isDeviceConnected(device)) {
                BlueGeckoController controller = service.getBleDevice(device);
                if (controller != null) {
                    controller.sendConnectionConfirm();
                    controller.requestRSSI();
                }
                sendMessageDelayed(Message.obtain(msg), msg.arg1);
            }
        }
    }
}
