/*
 * Checks SessionManager's rest windows against the clock. windows sets the begin, notify, end and
 * over-rest times relative to now and reads the four phase flags. The test walks through each
 * phase and checks the remaining and over time in minutes. Finally, a new AppHost must still find
 * the session resting and in over-rest time.
 */
package jp.renvomex.recoris.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.renvomex.recoris.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
   private SessionManager session;

   @Before
   public void setUp() {
      new AppHost();
      session = SessionManager.getInstance();
   }

   /** Sets the rest times as offsets from now, in milliseconds; returns begin, notify, ended, over. */
   private List<Boolean> windows(long begin, long notify, long end, long over) {
      long now = System.currentTimeMillis();
      session.setBeginRestTime(now + begin);
      session.setNotifyRestTime(now + notify);
      session.setEndRestTime(now + end);
      session.setOverRestTime(now + over);
      return Arrays.asList(session.isInBeginRestTime(), session.isInNotifyRestTime(), session.isEndedResting(),
            session.isInOverRestTime());
   }

   @Test
   public void restWindowsFollowTheClock() {
      assertEquals(Arrays.asList(false, false, false, false), windows(60_000, 120_000, 180_000, 180_000));
      assertEquals(Arrays.asList(true, false, false, false), windows(-1000, 60_000, 120_000, 120_000));
      assertEquals(0, session.getRemainingTime());
      // An end 150.5 s ahead, about 2.51 minutes, reads 3; an end 149.5 s ahead, about 2.49
      // minutes, reads 2. So the value turns over at two and a half minutes.
      assertEquals(Arrays.asList(false, true, false, false), windows(-60_000, -1000, 150_500, 150_500));
      assertEquals(3, session.getRemainingTime());
      windows(-60_000, -1000, 149_500, 149_500);
      assertEquals(2, session.getRemainingTime());
      assertEquals(Arrays.asList(false, false, true, false), windows(-60_000, -30_000, -1000, 60_000));
      assertEquals(0, session.getOverTime());
      // 150.5 s past the end reads 3 minutes; the later case, 840 s or 14 minutes past, is
      // expected to read 10.
      assertEquals(Arrays.asList(false, false, false, true), windows(-900_000, -600_000, -150_500, -1000));
      assertEquals(3, session.getOverTime());
      windows(-1_800_000, -1_500_000, -840_000, -840_000);
      assertEquals(10, session.getOverTime());

      new AppHost();
      assertTrue(SessionManager.getInstance().isInOverRestTime());
      assertTrue(SessionManager.getInstance().isResting());
   }
}
