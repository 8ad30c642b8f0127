/*
 * Turns a BLE speed sensor's wheel notifications into distance and speed for a Callback, on top of
 * Nordic's BleManager. The two service checks store the characteristics during discovery.
 * initialize then registers handlers and queues the subscriptions. onMeasurement compares each
 * report with the previous one, kept in lastRevolutions and lastEventTime. The characteristic
 * fields are set between discovery and onServicesInvalidated, and the wheel reference is reset at
 * each initialize.
 */
package org.velrolia.twister.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

/**
 * Connects to a cycling speed and cadence sensor, turns its CSC Measurement notifications into
 * distance and speed, and follows its battery level where it has one.
 */
public class BTManager extends BleManager {

  public static final UUID CSC_UUID_SERVICE = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
  private static final UUID CSC_MEASUREMENT = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
  private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
  private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

  /**
   * Metres a wheel revolution covers: a 700x25C wheel.
   */
  private static final float WHEEL_CIRCUMFERENCE = 2.105f;

  public interface Callback {
    /**
     * distance in metres since the last report, speed in Km/h.
     */
    void onSpeedChanged(float distance, float speed);

    void onBatteryChanged(int batteryLevel);

    void connectionStateUpdated(String update);
  }

  private final Callback callback;
  private BluetoothGattCharacteristic measurement, batteryLevel;

  /**
   * The previous measurement's cumulative wheel revolutions (-1 before the first one of a
   * connection) and last wheel event time in 1/1024 s.
   */
  private long lastRevolutions = -1;
  /**
   * Read only when lastRevolutions is at least 0, so its starting value is never used.
   */
  private int lastEventTime;

  public BTManager(Context context, Callback callback) {
    super(context);
    this.callback = callback;
    // Each connection event goes out as a fixed string; the failure and disconnect reason codes
    // are dropped.
    setConnectionObserver(new ConnectionObserver() {
      @Override
      public void onDeviceConnecting(BluetoothDevice device) {
        callback.connectionStateUpdated("connecting");
      }

      @Override
      public void onDeviceConnected(BluetoothDevice device) {
        callback.connectionStateUpdated("connected");
      }

      @Override
      public void onDeviceFailedToConnect(BluetoothDevice device, int reason) {
        callback.connectionStateUpdated("failed");
      }

      @Override
      public void onDeviceReady(BluetoothDevice device) {
        callback.connectionStateUpdated("ready");
      }

      @Override
      public void onDeviceDisconnecting(BluetoothDevice device) {
        callback.connectionStateUpdated("disconnecting");
      }

      @Override
      public void onDeviceDisconnected(BluetoothDevice device, int reason) {
        callback.connectionStateUpdated("disconnected");
      }
    });
  }

  @Override
  protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
    // A missing CSC service or measurement characteristic makes this false, so BleManager rejects
    // the device.
    measurement = characteristic(gatt, CSC_UUID_SERVICE, CSC_MEASUREMENT);
    return measurement != null;
  }

  @Override
  protected boolean isOptionalServiceSupported(BluetoothGatt gatt) {
    // Battery is optional: null here only skips the battery setup in initialize.
    batteryLevel = characteristic(gatt, BATTERY_SERVICE, BATTERY_LEVEL);
    return batteryLevel != null;
  }

  /**
   * Returns null when either the service or the characteristic is absent, so both checks reduce to
   * a null test.
   */
  private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
    BluetoothGattService s = gatt.getService(service);
    return s == null ? null : s.getCharacteristic(characteristic);
  }

  @Override
  protected void initialize() {
    // Resetting here makes the first report of every connection a baseline only, so a distance
    // never spans a reconnect.
    lastRevolutions = -1;
    setNotificationCallback(measurement).with((device, data) -> onMeasurement(data));
    enableNotifications(measurement).enqueue();
    if (batteryLevel != null) {
      // One callback serves both the initial read and later notifications; the level is the first
      // byte, unsigned, 0 to 255.
      DataReceivedCallback level = (device, data) -> callback.onBatteryChanged(data.getIntValue(Data.FORMAT_UINT8, 0));
      readCharacteristic(batteryLevel).with(level).enqueue();
      setNotificationCallback(batteryLevel).with(level);
      enableNotifications(batteryLevel).enqueue();
    }
  }

  @Override
  protected void onServicesInvalidated() {
    measurement = null;
    batteryLevel = null;
  }

  /**
   * Flags bit 0 announces the wheel data: uint32 cumulative revolutions, then uint16 last event
   * time; both counters wrap around.
   */
  private void onMeasurement(Data data) {
    // Reports without wheel data are ignored and leave the reference as it was.
    if ((data.getByte(0) & 1) == 0) return;
    // Revolutions sit at bytes 1 to 4 and event time at bytes 5 to 6, both little-endian, after
    // the flags byte.
    long revolutions = data.getLongValue(Data.FORMAT_UINT32_LE, 1);
    int eventTime = data.getIntValue(Data.FORMAT_UINT16_LE, 5);
    if (lastRevolutions >= 0) {
      // Masking to 32 bits survives the wrap: previous 0xFFFFFFFE and new 1 give 3 revolutions, 3
      // × 2.105 = 6.315 m.
      float distance = ((revolutions - lastRevolutions) & 0xFFFFFFFFL) * WHEEL_CIRCUMFERENCE;
      // Same on 16 bits: previous 65024 and new 264 give 776 ticks.
      int ticks = (eventTime - lastEventTime) & 0xFFFF;
      // Metres per 1/1024 s scaled to Km/h: 6.315 / 776 × 1024 × 3.6 ≈ 30. With no new wheel event
      // the ticks are 0, and speed is reported as 0 instead of dividing by zero.
      callback.onSpeedChanged(distance, ticks == 0 ? 0 : distance / ticks * 1024 * 3.6f);
    }
    lastRevolutions = revolutions;
    lastEventTime = eventTime;
  }
}
