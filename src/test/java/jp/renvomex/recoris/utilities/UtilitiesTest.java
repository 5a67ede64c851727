/*
 * Checks the top-level helpers of UtilitiesKt directly. It covers which emails and passwords pass,
 * how second counts become clock strings, how text becomes an HTML page, and how a millisecond
 * string becomes a calendar.
 */
package jp.renvomex.recoris.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

   @Test
   public void emailAndPasswordChecks() {
      assertTrue(UtilitiesKt.isEmail("worker.one@mail.example.co.jp"));
      for (String email : new String[]{"", "worker@example", "worker.example.com", "worker@exa mple.com",
            "worker@@example.com"}) {
         assertFalse(email, UtilitiesKt.isEmail(email));
      }
      assertTrue(UtilitiesKt.isPassword("ab1!"));
      // Twenty-four characters pass, while the same string with a 25th fails. Together with "ab1"
      // failing and "ab1!" passing, this pins the allowed length between 4 and 24.
      assertTrue(UtilitiesKt.isPassword("Aa0@#$Aa0@#$Aa0@#$Aa0@#$"));
      for (String password : new String[]{"ab1", "Aa0@#$Aa0@#$Aa0@#$Aa0@#$x", "pass word", "pass%word"}) {
         assertFalse(password, UtilitiesKt.isPassword(password));
      }
   }

   @Test
   public void timeFormats() {
      assertEquals("00:00:00", UtilitiesKt.toTimeString(0));
      // 3725 s is 1 h, 2 min and 5 s. Hours do not wrap at 24, so 90000 s gives 25:00:00.
      assertEquals("01:02:05", UtilitiesKt.toTimeString(3725));
      assertEquals("25:00:00", UtilitiesKt.toTimeString(90000));
      // Only the minutes within the hour are kept: 3725 s leaves 125 s, which is minute 02, and
      // 3599 s is minute 59.
      assertEquals("02", UtilitiesKt.toMinuteString(3725L));
      assertEquals("59", UtilitiesKt.toMinuteString(3599L));

      // Both \r\n and \n must become <br>.
      String page = UtilitiesKt.html("first\r\nsecond\nthird");
      assertTrue(page.startsWith("<html><head><style"));
      assertTrue(page.endsWith("<body>first<br>second<br>third</body></html>"));

      assertEquals(1500000000000L, UtilitiesKt.parseTime("1500000000000").getTimeInMillis());
      assertThrows(NumberFormatException.class, () -> UtilitiesKt.parseTime("soon"));
   }
}
