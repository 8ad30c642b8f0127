/*
 * Exercises BTService through the Controller its onBind returns, under Robolectric, with a
 * SpeedSensor driving scans, GATT connections and wheel reports. Each test gets a fresh sensor and
 * a created service from bind, and counts ACTION_UPDATED local broadcasts in updates. connect()
 * keeps the order a connection needs: start opens the scan, advertise answers it so the app opens
 * a GATT connection, and accept completes it. The tests cover scanning, reports with counter
 * wrap-around, battery, sounds, the foreground notification and the hand-off of scanning on
 * destroy.
 */
package org.velrolia.twister.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSoundPool;
import org.velrolia.twister.stubs.SpeedSensor;

@RunWith(RobolectricTestRunner.class)
public class BTServiceTest {

  Application app = RuntimeEnvironment.getApplication();
  SpeedSensor sensor;
  BTService service;
  BTService.Controller controller;
  /**
   * Incremented by the receiver registered in bind; tests zero it before the part they count.
   */
  int updates;

  @Before
  public void bind() {
    sensor = new SpeedSensor("C0:FF:EE:00:00:01");
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        updates++;
      }
    }, new IntentFilter(BTService.ACTION_UPDATED));
    // Created but not started; the controller comes from onBind, as a binding client would get it.
    service = Robolectric.buildService(BTService.class).create().get();
    controller = (BTService.Controller) service.onBind(new Intent(app, BTService.class));
  }

  private void connect() throws Exception {
    controller.start();
    sensor.advertise();
    sensor.accept();
  }

  private static ShadowBluetoothLeScanner scanner() {
    return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
  }

  @Test
  public void bindWithoutSensorReadsNothing() {
    assertEquals(BTService.State.DISCONNECTED, controller.getState());
    assertEquals(0f, controller.getSpeed(), 0);
    assertEquals(0f, controller.getDistance(), 0);
    assertNull(controller.getBatteryLevel());
    assertEquals(0, controller.getActiveTime());
    assertFalse(controller.isWorkOnBackground());
  }

  @Test
  public void startScansThenConnectsToTheSensorFound() throws Exception {
    // A low-power background mode is set first, yet the scan that start() opens is expected in
    // low-latency mode.
    service.scanDevicesBackground(ScanSettings.SCAN_MODE_LOW_POWER);
    controller.start();
    assertEquals(BTService.State.SCANNING, controller.getState());
    assertEquals(1, scanner().getActiveScans().size());
    ShadowBluetoothLeScanner.ScanParams scan = scanner().getActiveScans().get(0);
    assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
    assertEquals(new ParcelUuid(BTManager.CSC_UUID_SERVICE), scan.scanFilters().get(0).getServiceUuid());

    sensor.advertise();
    // A matching result stops the scan and opens exactly one GATT connection, with one update
    // broadcast by then.
    assertTrue(scanner().getActiveScans().isEmpty());
    assertEquals(1, shadowOf(sensor.device).getBluetoothGatts().size());
    assertEquals(1, updates);
    sensor.accept();
    assertEquals(BTService.State.CONNECTED, controller.getState());

    // Starting again while connected neither scans nor changes the state.
    controller.start();
    assertTrue(scanner().getActiveScans().isEmpty());
    assertEquals(BTService.State.CONNECTED, controller.getState());
  }

  @Test
  public void rideSumsDistanceAndLeavesPausesOutOfActiveTime() throws Exception {
    connect();
    updates = 0;
    // BTManager takes a connection's first report as its baseline only, so nothing is broadcast.
    sensor.ride(20, 1);
    assertEquals(0, updates);
    sensor.ride(20, 2);
    assertEquals(20, controller.getSpeed(), 0.2);
    // Two seconds without a new revolution keep the event time unchanged, and zero ticks read as 0
    // Km/h.
    sensor.ride(0, 2);
    assertEquals(0, controller.getSpeed(), 0);
    sensor.ride(20, 1);
    sensor.ride(20, 1);
    assertEquals(20, controller.getSpeed(), 0.2);
    // Four seconds at 20 Km/h is 20 / 3.6 × 4 ≈ 22.2 m; the tolerance is one wheel circumference
    // because the sensor reports whole revolutions.
    assertEquals(20 / 3.6 * 4, controller.getDistance(), SpeedSensor.WHEEL);
    // One update for each report after the baseline: the second to fifth rides.
    assertEquals(4, updates);
    // Started at the first report, paused 2 s later and resumed 1 s after that.
    assertEquals(3000, controller.getActiveTime());
  }

  @Test
  public void countersWrappingAroundOnTheWireKeepSpeedAndDistance() throws Exception {
    // Both wire counters start just below their wrap: 0xFFFFFFFE revolutions and 63.5 s, which is
    // 65024 of the 65536 uint16 ticks.
    sensor.revolutions = 0xFFFFFFFEL;
    sensor.clock = sensor.lastEvent = 63.5;
    connect();
    sensor.ride(0, 0);
    // About 3.96 revolutions pass, so the revolutions wrap to 1 and the event time to 264. Deltas
    // of 3 revolutions and 776 ticks give 30 Km/h and 6.3 m.
    sensor.ride(30, 1);
    assertEquals(30, controller.getSpeed(), 0.2);
    assertEquals(30 / 3.6, controller.getDistance(), SpeedSensor.WHEEL);
  }

  @Test
  public void batteryIsReadThenNotified() throws Exception {
    // Set before connecting, so 80 comes from the read on connection; 75 later comes by
    // notification, with one update.
    sensor.battery(80);
    connect();
    assertEquals(80, (int) controller.getBatteryLevel());
    updates = 0;
    sensor.battery(75);
    assertEquals(75, (int) controller.getBatteryLevel());
    assertEquals(1, updates);
  }

  @Test
  public void soundsPlayOnceOnConnectionAndDisconnection() throws Exception {
    ShadowSoundPool sounds = shadowOf(SoundHelper.getInstance(app).soundPool);
    sounds.clearPlayed();
    connect();
    controller.setWorkOnBackground(true);
    sensor.ride(20, 1);
    sensor.ride(20, 1);
    // b2 plays once for the connection and not again for the rides.
    assertEquals(1, sounds.getResourcePlaybacks(R.raw.b2).size());
    assertFalse(sounds.wasResourcePlayed(R.raw.b1));

    int before = updates;
    // The drop plays b1 once and broadcasts one update. Active time then stays fixed while the
    // looper advances 5 s.
    sensor.drop();
    assertEquals(1, sounds.getResourcePlaybacks(R.raw.b1).size());
    assertEquals(1, sounds.getResourcePlaybacks(R.raw.b2).size());
    assertEquals(before + 1, updates);
    long activeTime = controller.getActiveTime();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(activeTime, controller.getActiveTime());
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(shadowOf(service).isStoppedBySelf());

    // Reconnecting with background work on brings the service back to the foreground.
    connect();
    controller.setWorkOnBackground(true);
    assertFalse(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void backgroundWorkRunsInTheForegroundWithTheRideInItsNotification() throws Exception {
    connect();
    sensor.ride(20, 1);
    // Background work puts the service in the foreground, with a notification on the OPERATION
    // channel that opens RideExample.Home.
    controller.setWorkOnBackground(true);
    assertTrue(controller.isWorkOnBackground());
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(NotificationChannels.OPERATION.name(), notification.getChannelId());
    assertEquals(app.getString(R.string.notification_title), shadowOf(notification).getContentTitle());
    assertEquals(R.drawable.ic_bike, notification.getSmallIcon().getResId());
    assertEquals(RideExample.Home.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

    // A later report refreshes the active notification's text with the formatted distance and
    // speed.
    sensor.ride(20, 2);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(app.getString(R.string.notification_text, Formater.formatDistance(controller.getDistance()),
        Formater.formatSpeed(controller.getSpeed())), shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());

    controller.setWorkOnBackground(false);
    assertFalse(controller.isWorkOnBackground());
    assertTrue(shadowOf(service).isForegroundStopped());
    assertEquals(0, nm.getActiveNotifications().length);
  }

  @Test
  public void destroyedWithBackgroundWorkHandsScanningToTheSystem() throws Exception {
    connect();
    controller.setWorkOnBackground(true);
    BluetoothGatt gatt = shadowOf(sensor.device).getBluetoothGatts().get(0);
    // Destroying with background work on closes the connection and leaves a low-power scan whose
    // results go by PendingIntent to BTService as ACTION_SCAN_RESULT.
    service.onDestroy();
    assertTrue(shadowOf(gatt).isClosed());
    ShadowBluetoothLeScanner.ScanParams scan = scanner().getActiveScans().get(0);
    assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scan.scanSettings().getScanMode());
    Intent scanResult = shadowOf(scan.pendingIntent()).getSavedIntent();
    assertEquals(BTService.ACTION_SCAN_RESULT, scanResult.getAction());
    assertEquals(BTService.class.getName(), scanResult.getComponent().getClassName());

    // A start without a scan result does not enter the foreground.
    BTService idle = Robolectric.buildService(BTService.class).create().startCommand(0, 1).get();
    assertNull(shadowOf(idle).getLastForegroundNotification());
    shadowOf(app).clearStartedServices();
    // That scan has no callback, so the result arrives as a started-service intent.
    sensor.advertise();
    Intent delivered = shadowOf(app).getNextStartedService();
    BTService restarted = Robolectric.buildService(BTService.class, delivered).create().startCommand(0, 2).get();
    assertTrue(scanner().getActiveScans().isEmpty());
    assertEquals(NotificationChannels.OPERATION.name(), shadowOf(restarted).getLastForegroundNotification().getChannelId());
    sensor.accept();
    // Delivering the same intent after the connection is up opens no further connection: two in
    // all, the first being the one onDestroy closed.
    restarted.onStartCommand(delivered, 0, 3);
    assertEquals(2, shadowOf(sensor.device).getBluetoothGatts().size());
    BTService.Controller again = (BTService.Controller) restarted.onBind(delivered);
    // The first report after reconnecting is the baseline, so speed is read after the second.
    sensor.ride(25, 1);
    sensor.ride(25, 1);
    assertEquals(25, again.getSpeed(), 0.2);
  }

  @Test
  public void initChannelsCreatesTheOperationChannel() {
    NotificationChannels.initChannels(app);
    NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotificationChannel(NotificationChannels.OPERATION.name());
    assertEquals(app.getString(R.string.notification_channel_operations), channel.getName());
    assertEquals(app.getString(R.string.notification_channel_operations_desc), channel.getDescription());
    // The channel is created with minimum importance.
    assertEquals(NotificationManager.IMPORTANCE_MIN, channel.getImportance());
  }
}
