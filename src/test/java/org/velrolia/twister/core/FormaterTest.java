/*
 * Checks Formater's display strings. Null distance and speed show zero, and distances use metres
 * below a kilometre and Km with two decimals above. Speed has one decimal, and elapsed
 * milliseconds drop the hours when the flag is true.
 */
package org.velrolia.twister.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormaterTest {

  @Test
  public void formatsAsTheCommentsSay() {
    assertEquals("0 m", Formater.formatDistance(null));
    assertEquals("999 m", Formater.formatDistance(999.4f));
    assertEquals("1.23 Km", Formater.formatDistance(1234f));
    assertEquals("0.0 Km/h", Formater.formatSpeed(null));
    assertEquals("12.3 Km/h", Formater.formatSpeed(12.34f));
    assertEquals("01:02:05", Formater.formatElapsedTime(3725000, false));
    assertEquals("02:05", Formater.formatElapsedTime(125000, true));
    assertEquals("00:02:05", Formater.formatElapsedTime(125000, false));
  }
}
