/*
 * Runs Bluetooth LE cycling-sensor sessions as a bound and started Android service: it finds a
 * device advertising BTManager's CSC service, connects through BTManager, and totals speed,
 * distance, battery and active time from its callbacks. A bound client calls Controller.start()
 * for a low-latency scan whose first result connects. Otherwise a background PendingIntent scan
 * restarts the service through onStartCommand, which connects in the foreground. Each change sends
 * a local ACTION_UPDATED broadcast so readers re-query the Controller getters. State is derived
 * from the scan callback and the GATT state rather than stored.
 */
package org.velrolia.twister.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

@SuppressWarnings("MissingPermission")
public class BTService extends Service implements BTManager.Callback {

  /**
   * Set on the background-scan PendingIntent; onStartCommand reads the scan-result extras without
   * checking the action.
   */
  public static final String ACTION_SCAN_RESULT = "org.velrolia.twister.core.ACTION_SCAN_RESULT";
  /**
   * Carries no extras; receivers read the new values through Controller.
   */
  public static final String ACTION_UPDATED = "ACTION_UPDATED";


  /**
   * Delay of 60 s used by scheduleDestroyer before the BTManager connection is closed.
   */
  private static final long DESTROY_TIMEOUT_MS = 60000;
  private static final int NOTIF_ID = 1234;
  /**
   * The same request code and intent let getPi return a matching PendingIntent, so
   * stopScanBackground cancels the scan that scanDevicesBackground started.
   */
  private static final int REQ_CODE_SCAN = 123;

  BTManager btManager;
  Controller controller = new Controller();

  ScanCallback scanCallback;

  /**
   * distance is a running total of the increments passed to onSpeedChanged and is formatted as
   * metres.
   */
  Float currentSpeed = 0f;
  Float distance = 0f;
  /**
   * Stays null until the first battery callback, so getBatteryLevel returns null for an unknown
   * level.
   */
  Integer batt = null;
  /**
   * When true, the service stays in the foreground while connected and leaves a background scan
   * running after it is destroyed.
   */
  boolean workOnBackground = false;

  /**
   * Tracks whether startForeground is in effect, so the start and stop calls are not repeated.
   */
  boolean foreground = false;

  Handler handler;
  /**
   * Activity opened by a tap on the notification, loaded from the "home" meta-data of this
   * service.
   */
  Class homeClass;

  SoundHelper soundHelper;

  /**
   * Edge flag: the connect and disconnect sounds play once per transition even if state updates
   * repeat.
   */
  boolean connected;

  /**
   * timeStart is -1 until the first speed update; timePause holds the moment movement stopped, and
   * 0 while moving.
   */
  long timeStart = -1, timePause = 0;

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    Timber.d("BT Service bound");
    return controller;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    handler = new Handler(getMainLooper());
    btManager = new BTManager(getApplicationContext(), this);

    // A failure is only logged, and the service runs on with homeClass still null.
    try {
      initMetadata();
    } catch (Exception e) {
      Timber.e(e, "Error init service metadadata");
    }

    soundHelper = SoundHelper.getInstance(this);


    Timber.d("BT Service created");
  }

  private void initMetadata() throws Exception {
    ServiceInfo si =
        getPackageManager().getServiceInfo(new ComponentName(this, getClass()), PackageManager.GET_META_DATA);

    // Class.forName needs a fully qualified class name in the meta-data value.
    homeClass = Class.forName(si.metaData.getString("home"));
  }

  @Override
  public void onDestroy() {
    // Stops the direct scan, cancels any delayed close, then closes the connection now.
    stopScanDirect();
    removeDestroyer();
    connectionDestroyer.run();

    // A PendingIntent scan outlives this instance, and its results start the service again through
    // onStartCommand.
    if (workOnBackground) {
      scanDevicesBackground(ScanSettings.SCAN_MODE_LOW_POWER);
    }
    Timber.d("BT Service destroyed");
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Timber.d("BT Service ON start");
    List<ScanResult> sc = extractScanResult(intent);
    // Connects only when idle, so results delivered while scanning or connected are ignored; only
    // the first result is used.
    if (sc != null && getServiceState() == State.DISCONNECTED) {
      Timber.d("...and connect");
      // Cancels the background scan first so later advertisements do not keep restarting the
      // service.
      stopScanBackground();
      ScanResult sr = sc.get(0);
      BluetoothDevice btd = sr.getDevice();
      // The service was launched by a getForegroundService PendingIntent, so it must call
      // startForeground promptly.
      startForegroundNotification();
      connectDevice(btd);
      foreground = true;
      workOnBackground = true;
    }
    // The service is not recreated after being killed; the background scan is the way it comes
    // back.
    return START_NOT_STICKY;
  }

  public static ArrayList<ScanResult> extractScanResult(Intent intent) {
    ArrayList<ScanResult> ret = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
    // An empty list becomes null so callers check one case; intents without the extra, such as the
    // one from startForegroundService(), also give null.
    return ret == null || ret.isEmpty() ? null : ret;
  }

  private void startForegroundNotification() {
    startForeground(NOTIF_ID, getNotification());
  }

  private Notification getNotification() {
    Intent notificationIntent = new Intent(this, homeClass);
    PendingIntent pendingIntent =
        PendingIntent.getActivity(this, 0, notificationIntent, 0);

    @SuppressWarnings("deprecation")
    Notification notification = new NotificationCompat.Builder(this, NotificationChannels.OPERATION.name())
        .setContentTitle(getText(R.string.notification_title))
        .setContentText(
            getString(R.string.notification_text, Formater.formatDistance(distance), Formater.formatSpeed(currentSpeed)))
        .setSmallIcon(R.drawable.ic_bike)
        .setContentIntent(pendingIntent)
        .setTicker(getText(R.string.notification_title))
        .setPriority(Notification.PRIORITY_MIN)
        .build();
    return notification;
  }

  private void updateNotification() {
    // Posting only while in the foreground keeps a stopped session from showing a notification;
    // the same NOTIF_ID replaces the existing one in place.
    if(foreground) {
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIF_ID, getNotification());
    }
  }

  public void scanDevicesDirect() {
    // Cancels a pending background scan so results reach the callback instead of restarting the
    // service.
    stopScanBackground();
    // Also returns when a direct scan is already running, because that state is SCANNING, so at
    // most one direct callback exists.
    if (getServiceState() != State.DISCONNECTED) {
      Timber.w("Scan request while connected. Why?");
      return;
    }
    BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    // A non-null scanCallback is what makes getServiceState report SCANNING.
    scanCallback = new MyScanCallback();
    bluetoothLeScanner.startScan(getScanFilter(), getScanSettings(ScanSettings.SCAN_MODE_LOW_LATENCY), scanCallback);
    Timber.d("Direct scanning started");
  }

  public void scanDevicesBackground(int scanMode) {
    BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    bluetoothLeScanner.startScan(getScanFilter(), getScanSettings(scanMode), getPi(this));
    Timber.d("Background scanning started");
  }

  public void stopScanBackground() {
    BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    bluetoothLeScanner.stopScan(getPi(this));
  }

  public void stopScanDirect() {
    BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    // After the first call, scanCallback is null, so repeat calls do nothing.
    if (scanCallback != null) {
      bluetoothLeScanner.stopScan(scanCallback);
      scanCallback = null;
    }
  }

  private static PendingIntent getPi(Context ctx) {
    Intent i = new Intent(ctx, BTService.class);
    i.setAction(ACTION_SCAN_RESULT);
    return PendingIntent.getForegroundService(ctx, REQ_CODE_SCAN, i, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static List<ScanFilter> getScanFilter() {
    List<ScanFilter> filters = new ArrayList<>();
    // Only devices advertising the CSC service UUID match.
    ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BTManager.CSC_UUID_SERVICE)).build();
    filters.add(filter);
    return filters;
  }

  private static ScanSettings getScanSettings(int mode) {
    return new ScanSettings.Builder()
        .setScanMode(mode)
        .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
        .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
        .build();
  }

  //BEGIN CALLBACKS

  @Override
  public void onSpeedChanged(float distance, float speed) {
    Timber.d("Speed changed distance=%s, speed: %s Km/h", distance, speed);
    currentSpeed = speed;
    // The parameter is an increment, and the field holds the session total.
    this.distance += distance;
    updateNotification();
    broadcastChange();
    // The first update starts the clock; speed <= 0 freezes it and positive speed resumes it.
    notifyTimeStart();
    if(speed <= 0)
      notifyTimePause();
    else
      notifyTimeResume();
  }

  @Override
  public void onBatteryChanged(int batteryLevel) {
    batt = batteryLevel;
    broadcastChange();
  }

  @Override
  public void connectionStateUpdated(String update) {
    Timber.d("CONNECTION STATE: %s", update);
    // Reads the live state from btManager, not the update text; intermediate states such as
    // connecting match neither branch.
    if (btManager.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED) {
      onDeviceDisconnected();
    }
    if(btManager.getConnectionState() == BluetoothGatt.STATE_CONNECTED){
      onDeviceConnected();
    }
  }

  //END CALLBACKS


  //BEGIN HELPERS

  private void removeDestroyer() {
    handler.removeCallbacks(connectionDestroyer);
  }

  Runnable connectionDestroyer = new Runnable() {
    @Override
    public void run() {
      // Close errors are logged and swallowed so onDestroy can finish.
      if (btManager != null) {
        try {
          Timber.d("Going to destroy connection");
          btManager.close();
        } catch (Exception e) {
          Timber.e(e, "Error closing BT manger");
        }
      }
    }
  };

  private void scheduleDestroyer() {
    handler.postDelayed(connectionDestroyer, DESTROY_TIMEOUT_MS);
  }

  private void notifyTimePause(){
    // Only the first stop is recorded, so repeated zero-speed updates do not move the pause start.
    if (timePause <= 0) {
      timePause = System.currentTimeMillis();
    }
  }

  private void notifyTimeResume(){
    // Example: start 1000, pause 5000, resume 8000 gives start 4000, so elapsed at 10000 is 6000
    // (4000 before the pause + 2000 after).
    if (timePause > 0) {
      // shift the start by the paused span so paused time is not counted
      timeStart += System.currentTimeMillis() - timePause;
      timePause = 0;
    }
  }

  private long getElapsedTime(){
    if (timeStart < 0) return 0;
    // While paused, elapsed time is frozen at the pause moment.
    if (timePause > 0) return timePause - timeStart;
    return System.currentTimeMillis() - timeStart;
  }

  private void notifyTimeStart() {
    if (timeStart < 0) {
      timeStart = System.currentTimeMillis();
    }
  }



  private void broadcastChange() {
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_UPDATED));
  }


  private void onDeviceConnected() {
    if(!connected) {
      soundHelper.playIn();
      connected = true;
    }
  }

  private void onDeviceDisconnected() {
    if(connected) {
      soundHelper.playOut();
      // Freezes the active-time clock at the disconnect moment.
      notifyTimePause();
      broadcastChange();
      // Removes the notification and stops the service, so it is no longer in the foreground.
      stopForegroundService();
      foreground = false;
      connected = false;
    }
  }


  private void connectDevice(BluetoothDevice btd) {
    if(getServiceState() != State.DISCONNECTED){
      Timber.w("Attempt to connect while already connected. Why?");
      return;
    }
    Timber.d("Connecting BT device");
    btManager.connect(btd)
        .retry(3, 100)
        .useAutoConnect(false)
        .enqueue();
  }

  private void syncForegroundState() {
    // Foreground only when background work is wanted and a device is connected; every other case
    // drops it.
    if (!workOnBackground || getServiceState() != State.CONNECTED) {
      if (foreground) {
        stopForegroundService();
        foreground = false;
      }
    } else {
      if (!foreground) {
        startForegroundService();
        foreground = true;
      }
    }
  }

  private void startForegroundService() {
    startForegroundNotification();
    Intent i = new Intent(this, BTService.class);
    // This intent has no scan extras, so onStartCommand does not try to connect again.
    startForegroundService(i);
  }


  private void stopForegroundService() {
    stopForeground(STOP_FOREGROUND_REMOVE);
    // Bound clients keep the service alive after stopSelf until they unbind.
    stopSelf();
  }

  public State getServiceState() {
    // Scanning is checked first and takes precedence over the connection state.
    if (isDirectScanning()) {
      return State.SCANNING;
    }
    // Any GATT state other than disconnected, connecting included, counts as CONNECTED.
    if (btManager != null && btManager.getConnectionState() != BluetoothGatt.STATE_DISCONNECTED){
      return State.CONNECTED;
    }
    return State.DISCONNECTED;
  }

  public boolean isDirectScanning() {
    return scanCallback != null;
  }
  //END HELPERS

  class MyScanCallback extends ScanCallback {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      // The scan must stop first: while scanCallback is set the state is SCANNING, and
      // connectDevice would refuse.
      stopScanDirect();
      connectDevice(result.getDevice());
      broadcastChange();
    }
  }

  public class Controller extends Binder {
    public Integer getBatteryLevel() {
      return batt;
    }

    public Float getSpeed() {
      return currentSpeed;
    }

    public void start() {
      Timber.i("START CALLED");
      scanDevicesDirect();
    }

    public State getState() {
      return getServiceState();
    }

    public boolean isWorkOnBackground() {
      return workOnBackground;
    }

    public void setWorkOnBackground(boolean yes) {
      // Takes effect at once, moving the service into or out of the foreground.
      workOnBackground = yes;
      syncForegroundState();
    }

    public Float getDistance() {
      return distance;
    }

    public long getActiveTime(){
      return getElapsedTime();
    }

  }

  public enum State {
    SCANNING, CONNECTED, DISCONNECTED
  }

}
