package org.velrolia.twister.core;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velrolia.twister.stubs.SpeedSensor;

/**
 * The start: plays the app for one ride, under Robolectric, with the sensor stand-in of stubs/.
 * The ride is a list of speeds in Km/h, one wheel report a second:
 * mvn -q test -Dtest=RideExample -Dride=20,25,0,30 -Dbattery=80
 */
@RunWith(RobolectricTestRunner.class)
public class RideExample {

  /**
   * The app's home activity, which the notification opens.
   */
  public static class Home extends Activity {
  }

  @Test
  public void ride() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    NotificationChannels.initChannels(app);
    BTService service = Robolectric.buildService(BTService.class).create().get();
    BTService.Controller controller = (BTService.Controller) service.onBind(new Intent(app, BTService.class));
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        System.out.printf("%-12s %10s %8s %s battery %s%n", controller.getState(), Formater.formatSpeed(controller.getSpeed()),
            Formater.formatDistance(controller.getDistance()), Formater.formatElapsedTime(controller.getActiveTime(), true),
            controller.getBatteryLevel());
      }
    }, new IntentFilter(BTService.ACTION_UPDATED));

    SpeedSensor sensor = new SpeedSensor("C0:FF:EE:00:00:01");
    sensor.battery(Integer.parseInt(System.getProperty("battery", "80")));
    controller.start();
    sensor.advertise();
    sensor.accept();
    controller.setWorkOnBackground(true);
    // The wheel stands at the first report, which only sets the reference.
    sensor.ride(0, 0);
    for (String kmh : System.getProperty("ride", "20,25,0,30").split(",")) {
      sensor.ride(Double.parseDouble(kmh), 1);
    }
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    System.out.println("Notification: " + nm.getActiveNotifications()[0].getNotification().extras.get(Notification.EXTRA_TEXT));
    controller.setWorkOnBackground(false);
    sensor.drop();
  }
}
