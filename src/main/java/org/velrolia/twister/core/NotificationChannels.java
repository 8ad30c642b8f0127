/*
 * Declares the app's notification channels, each with an importance and string resources for its
 * name and description. initChannels registers every constant with the NotificationManager, using
 * the constant's name as the channel id. BTService passes that same id to
 * NotificationCompat.Builder, so registration must happen before the service posts its
 * notification.
 */
package org.velrolia.twister.core;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public enum NotificationChannels {
  OPERATION(NotificationManager.IMPORTANCE_MIN, R.string.notification_channel_operations, R.string.notification_channel_operations_desc)
  ;
  int importance;
  int channelName;
  int channelDesc;

  NotificationChannels(int importance, int channelName, int channelDesc) {
    this.importance = importance;
    this.channelName = channelName;
    this.channelDesc = channelDesc;
  }

  public static void initChannels(Context ctx){
    for(NotificationChannels ns: values()){
      ns.initChannel(ctx);
    }
  }

  @TargetApi(Build.VERSION_CODES.O)
  public void initChannel(Context context) {
    // Channels exist only from API 26; on older versions the method returns, and
    // NotificationCompat ignores the channel id.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel channel = new NotificationChannel(name(), context.getString(channelName),importance);
      channel.setDescription(context.getString(channelDesc));
      nm.createNotificationChannel(channel);
  }
}
