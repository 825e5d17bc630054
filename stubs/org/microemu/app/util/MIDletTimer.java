package org.microemu.app.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * Stand-in for MicroEmulator's MIDlet timer, placed ahead of it on the class path. The emulator
 * runs each java.util.Timer of a MIDlet as this class, and each TimerTask as its
 * MIDletTimerTask, which uses the package fields below. MicroEmulator's own timer looks for the
 * next due task under one lock and waits for it under another, so a task scheduled in between
 * (as when the game makes a timer and at once gives it the task that starts the music) could
 * wait for ever. This one looks and waits under the same lock, and a cancelled timer's thread
 * ends. Only what the game calls is here: schedule with a delay, and cancel.
 */
public class MIDletTimer extends java.util.Timer implements Runnable {
    // each MIDlet's timers, so the emulator can end them when it destroys the MIDlet
    private static final Map midlets = new WeakHashMap();

    private final MIDletContext midletContext = MIDletBridge.getMIDletContext();
    List tasks = new ArrayList();
    private boolean cancelled;

    public MIDletTimer() {
        super(true);   // the Timer thread of the JDK stays idle here
        synchronized (midlets) {
            List timers = (List) midlets.get(midletContext);
            if (timers == null) {
                timers = new ArrayList();
                midlets.put(midletContext, timers);
            }
            timers.add(this);
        }
        new MIDletThread(this).start();
    }

    public void schedule(TimerTask task, long delay) {
        // Only MIDletTimerTask is taken; a negative delay runs at once instead of throwing.
        MIDletTimerTask t = (MIDletTimerTask) task;
        synchronized (tasks) {
            t.timer = this;
            t.time = System.currentTimeMillis() + delay;
            t.period = 0;
            // A task added after cancel never runs; java.util.Timer would throw.
            tasks.add(t);
            tasks.notify();
        }
    }

    public void cancel() {
        synchronized (midlets) {
            List timers = (List) midlets.get(midletContext);
            if (timers != null) {
                timers.remove(this);
            }
        }
        terminate();
    }

    private void terminate() {
        synchronized (tasks) {
            cancelled = true;
            tasks.clear();
            tasks.notify();
        }
    }

    public static void contextDestroyed(MIDletContext context) {
        List timers;
        synchronized (midlets) {
            timers = (List) midlets.remove(context);
        }
        if (timers != null) {
            for (int i = 0; i < timers.size(); i++) {
                ((MIDletTimer) timers.get(i)).terminate();
            }
        }
    }

    public void run() {
        while (true) {
            MIDletTimerTask due = null;
            synchronized (tasks) {
                while (due == null) {
                    if (cancelled) {
                        return;
                    }
                    long next = Long.MAX_VALUE;
                    for (Iterator i = tasks.iterator(); i.hasNext();) {
                        MIDletTimerTask t = (MIDletTimerTask) i.next();
                        if (t.time < next) {
                            next = t.time;
                            due = t;
                        }
                    }
                    long wait = next - System.currentTimeMillis();
                    if (due == null || wait > 0) {
                        due = null;
                        try {
                            tasks.wait(next == Long.MAX_VALUE ? 0 : wait);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                tasks.remove(due);
                due.oneTimeTaskExcecuted = true;
            }
            try {
                // A throwing task is dropped and the timer goes on, unlike java.util.Timer, which
                // is then cancelled.
                due.run();
            } catch (Throwable e) {
            }
        }
    }
}
