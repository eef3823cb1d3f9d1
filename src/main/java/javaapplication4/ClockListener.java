package javaapplication4;

/**
 * Called once per clock tick on the thread that calls Clock.shout.
 */
public interface ClockListener {
    public void clockAction();
}
