/*
 * Drives one Bluetooth LE connection attempt through event-bus callbacks. connect registers for
 * events and starts the link. When services are found, the session writes a confirmation byte. The
 * confirm event then builds the connected instrument and requests battery, firmware and serial
 * reads, a scan-count read for spectro devices, and the signal strength. Events for other devices
 * are ignored, and cancel unregisters, disconnecting only if the confirm step was never reached.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.welnemex.error.OnErrorListener;
import com.welnemex.error.ServiceDiscoveryException;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.VariableUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

final class ConnectionSession implements CancelableTask {
  private final DeviceConnectionListener listener;
  private final OnErrorListener errorListener;
  private final BluetoothDevice device;
  private final ConnectionManager connectionManager;
  /**
   * Set only once setup completes, so a later cancel leaves the link open.
   */
  private boolean connected = false;
  /**
   * Once set, state-change events are ignored and isRunning reports false.
   */
  private boolean cancelled;

  ConnectionSession(
      DeviceConnectionListener connectionListener,
      OnErrorListener onErrorListener,
      ConnectionManager connectionManager,
      BluetoothDevice device) {
    this.listener = connectionListener;
    this.errorListener = onErrorListener;
    this.connectionManager = connectionManager;
    this.device = device;
  }

  /**
   * Registration comes before connectDevice, so events raised by the connection are not missed.
   */
  CancelableTask connect() {
    listener.onStateChange(1, 3, null);
    EventBus.getDefault().register(this);
    connectionManager.leService.connectDevice(device);
    return this;
  }

  /**
   * Delivered on the main thread, so instrument setup runs there.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onConnectionConfirmed(ConnectionConfirmEvent event) {
    if (event.getBluetoothDevice().equals(device)) {
      //Do Init Stuff
      listener.onStateChange(4, 5, null);
      // The instrument is stored on the shared ConnectionManager for later use.
      connectionManager.connectedInstrument = BaseColorInstrument.create(
          device,
          connectionManager.leService,
          event.getVariableDeviceType());
      //init device
      ((BaseColorInstrument) connectionManager.connectedInstrument).connect(
          VariableUtil.parseString(device),
          listener,
          errorListener
      );

      connectionManager.leService.readCharacteristic(
          event.getBluetoothDevice(),
          Characteristics.BATTERY
      );

      connectionManager.leService.readCharacteristic(
          event.getBluetoothDevice(),
          Characteristics.FIRMWARE_VERSION
      );
      connectionManager.leService.readCharacteristic(
          event.getBluetoothDevice(),
          Characteristics.SERIAL
      );

      if (event.getVariableDeviceType() == BlueGeckoController.Devices.SPECTRO) {
        connectionManager.leService.readCharacteristic(
            event.getBluetoothDevice(),
            Characteristics.SPECTRO_SCAN_COUNTS
        );
      }

      connectionManager.leService.requestSignalStrength(event.getBluetoothDevice());

      // Must come before cancel, which would otherwise disconnect the device just set up.
      connected = true;

      // At this point cancel only stops listening for further events.
      cancel();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onConnectionStateChanged(ConnectionStateChangedEvent event) {
    if (!device.equals(event.getBluetoothDevice())) return;

    // After cancel, late events for this device cause no further writes or error reports.
    if (cancelled) return;

    switch (event.getConnectionState()) {
      case ConnectionStateChangedEvent.STATE_CONNECTED_WITH_SERVICES:
        listener.onStateChange(3, 4, null);
        // Writes 0x01 to the confirm characteristic; setup then continues in onConnectionConfirmed
        // when the matching event arrives.
        connectionManager.leService.writeCharacteristic(
            device,
            Characteristics.CONNECTION_CONFIRM,
            new byte[]{0x01}
        );
        break;
      case BluetoothProfile.STATE_DISCONNECTED:
        Log.wtf("Variable-SDK",
            "STATE_DISCONNECTED reason: " + event.getGattStatus() + " addr: " + event.getBluetoothDevice().getAddress());
        // A disconnect reports an error but does not cancel, so the session stays registered.
        errorListener.onError(new VariableException(VariableException.INITIALIZATION_FAILED));
        break;
      case ConnectionStateChangedEvent.STATE_FAILED_INITIALIZATION:
        // Cancelling first disconnects and unregisters, and only then is the error reported.
        cancel();
        errorListener.onError(new ServiceDiscoveryException(event.getBluetoothDevice()));
        break;
    }
  }

  @Override
  public void cancel() {
    // Before confirmation, the half-open link is torn down.
    if (!connected) {
      connectionManager.leService.disconnectDevice(device);
    }
    cancelled = true;
    EventBus.getDefault().unregister(this);
  }

  @Override
  public boolean isRunning() {
    return !cancelled;
  }

}
