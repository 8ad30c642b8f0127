package org.velrolia.twister.stubs;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams;

/**
 * Stand-in for a device: a Bluetooth LE cycling speed and cadence sensor, on Robolectric's
 * Bluetooth shadows. It advertises the CSC service to running scans, answers a connection with
 * the CSC and Battery services, and notifies CSC Measurements that it encodes from a simulated
 * wheel. Each call runs the main looper until the app has handled it.
 */
public class SpeedSensor {

  static final UUID CSC = uuid(0x1816), MEASUREMENT = uuid(0x2A5B), BATTERY = uuid(0x180F), LEVEL = uuid(0x2A19);

  /**
   * Metres a wheel revolution covers, as BTManager assumes.
   */
  public static final double WHEEL = 2.105;

  public final BluetoothDevice device;
  final BluetoothGattCharacteristic measurement, level;
  BluetoothGatt gatt;

  /**
   * The simulated wheel: cumulative revolutions (uint32 on the wire), the clock and the time of
   * the last revolution in seconds (uint16 in 1/1024 s on the wire), and the part of a revolution
   * under way. A test may start them near the wire's wrap-around.
   */
  public long revolutions;
  public double clock, lastEvent;
  double turning;

  public SpeedSensor(String address) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    device = adapter.getRemoteDevice(address);
    measurement = characteristic(CSC, MEASUREMENT, PROPERTY_NOTIFY);
    level = characteristic(BATTERY, LEVEL, PROPERTY_NOTIFY | PROPERTY_READ);
    level.setValue(new byte[] {100});
  }

  private static UUID uuid(int shortId) {
    return new UUID(((long) shortId << 32) | 0x1000L, 0x800000805f9b34fbL);
  }

  private static BluetoothGattCharacteristic characteristic(UUID service, UUID id, int properties) {
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties, PERMISSION_READ);
    c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
    new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(c);
    return c;
  }

  /**
   * Advertises the CSC service: running scans whose filters match get the result, through their
   * callback or, as the system delivers it, through their PendingIntent.
   */
  public void advertise() throws PendingIntent.CanceledException {
    // Flags, then the complete list of 16-bit service UUIDs, little-endian.
    byte[] advertisement = {2, 0x01, 0x06, 3, 0x03, 0x16, 0x18};
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, 0);
    BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    for (ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
      if (scan.scanFilters().stream().noneMatch(f -> f.matches(result))) continue;
      if (scan.scanCallback() != null) {
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
      } else {
        Intent results = new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
            new ArrayList<>(List.of(result)));
        scan.pendingIntent().send(RuntimeEnvironment.getApplication(), 0, results);
      }
    }
    idle(0);
  }

  /**
   * Answers the app's last connection with the CSC and Battery services.
   */
  public void accept() {
    List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
    gatt = gatts.get(gatts.size() - 1);
    for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] {measurement, level}) {
      shadowOf(gatt).addDiscoverableService(c.getService());
      shadowOf(gatt).allowCharacteristicNotification(c);
    }
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    idle(1000);
  }

  /**
   * Rides for the given seconds at the given speed, then notifies a measurement with wheel and
   * crank data, as a combined speed and cadence sensor does.
   */
  public void ride(double kmh, double seconds) {
    double metresPerSecond = kmh / 3.6;
    turning += metresPerSecond * seconds / WHEEL;
    long turns = (long) turning;
    turning -= turns;
    clock += seconds;
    if (turns > 0) {
      revolutions = (revolutions + turns) & 0xFFFFFFFFL;
      lastEvent = clock - turning * WHEEL / metresPerSecond;
    }
    short eventTime = (short) Math.round(lastEvent * 1024);
    // Crank data: a fixed gear of three wheel revolutions a crank revolution.
    ByteBuffer data = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3)
        .putInt((int) revolutions).putShort(eventTime).putShort((short) (revolutions / 3)).putShort(eventTime);
    idle((long) (seconds * 1000));
    notify(measurement, data.array());
  }

  /**
   * Sets the battery level, which is read on connection, and notifies it while connected.
   */
  public void battery(int percent) {
    level.setValue(new byte[] {(byte) percent});
    if (gatt != null) notify(level, level.getValue());
  }

  /**
   * Drops the connection.
   */
  public void drop() {
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    gatt = null;
    idle(0);
  }

  private void notify(BluetoothGattCharacteristic c, byte[] value) {
    c.setValue(value);
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
    idle(0);
  }

  private static void idle(long millis) {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
