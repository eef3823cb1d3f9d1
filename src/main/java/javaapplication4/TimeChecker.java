package javaapplication4;

import java.util.Timer;

public class TimeChecker implements Runnable{    
    Timer timer = new Timer(true);
    Thread itself;
    long last;
    Clock clock;
    long first;
    long elapsed;
    long found;    
    
    public TimeChecker(Clock c){
    clock = c;
    timer.purge();
    }  
    
    /**
     * Busy loop that fires once in each period since start: when the milliseconds elapsed reach a
     * multiple of period, or on the first pass after it if the thread ran late. found holds the
     * elapsed time of the last tick.
     */
    public void run(){
      while(clock.run){
        elapsed = System.currentTimeMillis()-last;     
        if((elapsed/clock.period) != (found/clock.period)) {
            clock.shout();
            found = elapsed;
          }
      }
    }
    
    public void start(){
      if(itself == null){
        last = System.currentTimeMillis();
        itself = new Thread(this);
        itself.start();
      }
    }
    public void stop(){
      // Only clears the reference. The loop ends through clock.run, and a later start() creates a
      // new thread and resets last.
      if(itself != null) itself = null;
    }
}
