package javaapplication4;

import java.util.Vector;

public class Clock implements Runnable{
    volatile boolean run = true;
    Vector listeners;
    Thread itself;
    long period = 20;
    TimeChecker checker = new TimeChecker(this);
    
    public Clock (){
      listeners = new Vector<ClockListener>();
    }
    
    public void setPeriod(int per){
      period = per;
    }
    public void addListener(ClockListener lp){
      listeners.add(lp);
    }
    public void removeListener(ClockListener l){
      listeners.remove(l);
    } 
    
    /**
     * Calls run() directly rather than start(), so listeners execute on the calling thread, which
     * is the TimeChecker thread.
     */
    public void shout(){
      itself = new Thread(this);
      itself.run();
    }
    
    public void start(){
      // Set before starting the checker, because the checker's loop exits as soon as run is false.
      run = true;
      checker.start();
    }
    public void stop(){
      checker.stop();
      run = false;
    }
    
    /**
     * Listeners are notified in the order they were added.
     */
    public void run(){
      for(int i = 0; i < listeners.size(); i++){
        ClockListener temp;
        temp = (ClockListener) listeners.get(i);
        temp.clockAction();
      }
    }
}
