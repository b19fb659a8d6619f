/*
 * Keeps a static list of threshold triggers and a single timer task that polls all of them.
 * createTrigger registers a trigger and starts the task when none is running. clearTriggers
 * empties the list and cancels the task, so the next createTrigger starts a new one. Each trigger
 * fires only when its value crosses from at or below the threshold to above it. For a threshold of
 * 500, readings 450, 520, 530, 490, 510 fire at 520 and again at 510.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.function.LongSupplier;

/**
 * Threshold triggers on values of the JVM. The element name chooses the value: heapUsed and
 * nonHeapUsed (MB), threadCount, loadedClassCount. The values are checked every second, and a
 * trigger fires when its value rises above its threshold attribute.
 */
public class ThresholdManager {
    /**
     * In milliseconds; this is both the delay before the first check and the period between
     * checks.
     */
    private static final long CHECK_INTERVAL = 1000;

    private static final Map<String, LongSupplier> values = new HashMap<String, LongSupplier>();
    static {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        // Integer division truncates, so 1,572,864,000 bytes reads as 1500 MB, and anything under
        // 1,048,576 bytes reads as 0.
        values.put("heapUsed", () -> memoryBean.getHeapMemoryUsage().getUsed() / (1024 * 1024));
        values.put("nonHeapUsed", () -> memoryBean.getNonHeapMemoryUsage().getUsed() / (1024 * 1024));
        values.put("threadCount", () -> ManagementFactory.getThreadMXBean().getThreadCount());
        values.put("loadedClassCount", () -> ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
    }

    private static final List<ThresholdTrigger> triggers = new ArrayList<ThresholdTrigger>();
    private static TimerTask checkTask;

    /**
     * Null when the element names no value.
     */
    public static synchronized RuntimeTrigger createTrigger(XMLElement eventElement) {
        LongSupplier value = values.get(eventElement.getName());
        if (value == null)
            return null;
        ThresholdTrigger trigger = new ThresholdTrigger(eventElement, value);
        triggers.add(trigger);
        if (checkTask == null)
        {
            checkTask = new TimerTask() {
                @Override
                public void run() {
                    check();
                }
            };
            // Runs on the shared daemon timer thread, so checks never keep the JVM alive.
            RuntimeTrigger.timer.schedule(checkTask, CHECK_INTERVAL, CHECK_INTERVAL);
        }
        return trigger;
    }

    public static synchronized void clearTriggers() {
        triggers.clear();
        if (checkTask != null)
        {
            checkTask.cancel();
            checkTask = null;
        }
    }

    private static void check() {
        ThresholdTrigger[] toCheck;
        synchronized (ThresholdManager.class) {
            // Copies the list under the lock and then checks outside it, so a trigger's stop can
            // remove it without blocking on, or breaking, the loop.
            toCheck = triggers.toArray(new ThresholdTrigger[0]);
        }
        for (ThresholdTrigger trigger : toCheck)
            trigger.check();
    }

    private static class ThresholdTrigger extends RuntimeTrigger {
        private final LongSupplier value;
        private final long threshold;
        /**
         * Starts false, so a value that is already above the threshold at the first check fires
         * once right away.
         */
        private boolean above;

        ThresholdTrigger(XMLElement eventElement, LongSupplier value) {
            super(eventElement);
            this.value = value;
            // Without the attribute the threshold is 0, and any positive reading counts as above
            // it.
            threshold = eventElement.getIntAttribute("threshold", 0);
        }

        void check() {
            boolean nowAbove = value.getAsLong() > threshold;
            if (nowAbove && !above)
                fire();
            // A reading at or below the threshold re-arms the trigger, so it can fire again the
            // next time the value rises above it.
            above = nowAbove;
        }

        @Override
        public void stop() {
            // Locks the class because the shared ArrayList is also changed by createTrigger and
            // clearTriggers and is copied by check.
            synchronized (ThresholdManager.class) {
                triggers.remove(this);
            }
        }
    }
}
