/*
 * Checks that Clock calls its listeners on the Swing event thread at most once per period, ends
 * its checker thread on stop and can be started again, and that a late tick does not push later
 * ticks off the period grid. Each test sets period, adds a listener that records
 * System.nanoTime(), then starts and stops the clock.
 */
package javaapplication4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class ClockTest {
    @Test
    public void callsListenersOnTheEventThreadEveryPeriodUntilStoppedAndStartsAgain() throws Exception{
      Clock clock = new Clock();
      // The early-tick bound below divides nanoseconds by 10,000,000, so this test treats the
      // period of 10 as 10 ms.
      clock.period = 10;
      // The listener appends from the event thread while the test thread polls size(), so the list
      // must be thread-safe.
      List<Long> ticks = new CopyOnWriteArrayList<Long>();
      AtomicBoolean offEventThread = new AtomicBoolean();
      clock.addListener(() -> {
        ticks.add(System.nanoTime());
        if(!SwingUtilities.isEventDispatchThread()) offEventThread.set(true);
      });
      // A second round proves that start() works again after stop().
      for(int round = 0; round < 2; round++){
        ticks.clear();
        long began = System.nanoTime();
        clock.start();
        // Taken right after start() so the test can later join the thread that this round started.
        Thread checker = clock.checker.itself;
        long deadline = System.currentTimeMillis() + 5000;
        while(ticks.size() < 5 && System.currentTimeMillis() < deadline) Thread.sleep(5);
        // Stop is handled on the event thread while the next tick waits for it.
        SwingUtilities.invokeAndWait(() -> {
          // Holding the event thread for 30 ms, three periods, lets ticks fall due while stop() is
          // still queued; none of them may be delivered once stop() has run.
          LockSupport.parkNanos(30000000);
          clock.stop();
        });
        int count = ticks.size();
        long ended = System.nanoTime();
        checker.join(1000);
        assertFalse(checker.isAlive());
        // Fifty milliseconds, five periods, gives any stray tick time to show up in the list.
        Thread.sleep(50);
        assertEquals(count, ticks.size(), "a tick came after stop");
        // The next check allows one tick per elapsed 10 ms plus one, so a round that took 115 ms
        // may have at most 12 ticks.
        assertTrue(count >= 5, "ticks: " + count);
        // One tick a period at most.
        assertTrue(count <= (ended - began) / 10000000 + 1, "a tick came early");
      }
      // Checked once after both rounds, so a single tick off the event thread in either round
      // fails the test.
      assertFalse(offEventThread.get());
    }

    @Test
    public void aTickThatRunsLateLosesNoBeat() throws Exception{
      Clock clock = new Clock();
      clock.period = 100;
      List<Long> ticks = new CopyOnWriteArrayList<Long>();
      clock.addListener(() -> {
        ticks.add(System.nanoTime());
        // The first tick takes one and a half periods, so the thread misses the next boundary.
        if(ticks.size() == 1) LockSupport.parkNanos(150000000);
      });
      clock.start();
      long deadline = System.currentTimeMillis() + 5000;
      while(ticks.size() < 3 && System.currentTimeMillis() < deadline) Thread.sleep(5);
      // Only the first and third timestamps are compared: 100 to 300 ms is 200 ms, under the 260
      // ms bound, while a lost beat would make it 300 ms.
      clock.stop();
      // Ticks at about 100, 250 and 300 ms; 300, 400 if the missed beat were lost.
      assertTrue(ticks.get(2) - ticks.get(0) < 260000000, "a beat was lost");
    }
}
