package javaapplication4;

/**
 * Called once per clock tick, on the Swing event thread (see Clock.shout).
 */
public interface ClockListener {
    public void clockAction();
}
