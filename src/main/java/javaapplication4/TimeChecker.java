package javaapplication4;

import java.util.Timer;

public class TimeChecker implements Runnable{    
    Timer timer = new Timer();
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
     * Busy loop that fires when the milliseconds elapsed since start are a multiple of period. The
     * found check stops it firing twice within the same millisecond.
     */
    public void run(){
      while(clock.run){
        elapsed = System.currentTimeMillis()-last;     
        if(((elapsed)%clock.period) == 0) if(elapsed != found) {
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
