package javaapplication4;

import java.util.Vector;

import javax.swing.SwingUtilities;

public class Clock implements Runnable{
    volatile boolean run = true;
    Vector<ClockListener> listeners;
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
     * Runs run() on the Swing event thread and waits for it, so listeners touch the UI and their
     * state on the same thread as the UI's own events, one tick at a time.
     */
    public void shout(){
      try{
        SwingUtilities.invokeAndWait(this);
      }catch(Exception e){
        System.out.println("clock error: "+e.getCause());
      }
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
     * Listeners are notified in the order they were added, and not at all once the clock is
     * stopped, e.g. by a Stop handled while this tick waited for the event thread.
     */
    public void run(){
      for(int i = 0; run && i < listeners.size(); i++){
        listeners.get(i).clockAction();
      }
    }
}
