/*
 * Turns raw numbers into display strings: metres below 1000, otherwise kilometres with two
 * decimals, speed with one decimal, and elapsed milliseconds as HH:MM:SS. For example, 3725000 ms
 * gives 01:02:05; with optionalHours and under an hour, 125000 gives 02:05. A null distance or
 * speed shows as zero.
 */
package org.velrolia.twister.core;

public class Formater {
  public static String formatDistance(Float distance){
    if(distance == null){
      return "0 m";
    }
    if(distance < 1000){
      return String.format("%.0f m", distance);
    }
    return String.format("%.2f Km", distance/1000);
  }

  public static String formatSpeed(Float speed) {
    return String.format("%.1f Km/h", (speed == null ? 0 : speed));
  }

  public static String formatElapsedTime(long mills, boolean optionalHours){
    long sec = mills/1000;
    long hours = sec/3600;
    return (optionalHours && hours <= 0 ? "" : (String.format("%02d", hours)+":") )
        + (String.format("%02d", (sec/60) % 60)) + ":" + String.format("%02d", sec % 60);

  }
}
