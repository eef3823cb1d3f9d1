package javaapplication4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

public class ClockTest {
    @Test
    public void callsListenersEveryPeriodUntilStoppedAndStartsAgain() throws Exception{
      Clock clock = new Clock();
      clock.period = 10;
      List<Long> ticks = new CopyOnWriteArrayList<Long>();
      clock.addListener(() -> ticks.add(System.nanoTime()));
      for(int round = 0; round < 2; round++){
        ticks.clear();
        clock.start();
        Thread checker = clock.checker.itself;
        long deadline = System.currentTimeMillis() + 5000;
        while(ticks.size() < 5 && System.currentTimeMillis() < deadline) Thread.sleep(5);
        clock.stop();
        int count = ticks.size();
        checker.join(1000);
        assertFalse(checker.isAlive());
        Thread.sleep(50);
        assertEquals(count, ticks.size(), "a tick came after stop");
        assertTrue(count >= 5, "ticks: " + count);
        for(int i = 1; i < count; i++)
          assertTrue(ticks.get(i) - ticks.get(i - 1) >= 8000000, "a tick came early");
      }
    }
}
