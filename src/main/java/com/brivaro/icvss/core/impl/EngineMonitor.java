/*
 * Runs one background thread that wakes every 2 seconds and, after enough wakes, logs the engine's
 * debug info and makes the owning CoreInstanceImpl release its calls and stop its network module.
 * startMonitor starts that thread, which Java allows only once; stopMonitor interrupts it.
 */
package com.brivaro.icvss.core.impl;

import com.brivaro.icvss.utils.ELog;

/**
 * Watchdog that, every thirty 2-second cycles, dumps the engine state, releases calls and stops the
 * network module.
 */
public class EngineMonitor {

    private static final int maxCycles = 30;
    private ICVSSEngineImpl engine;
    private CoreInstanceImpl owner;

    private Thread monitorThread = new Thread(new Runnable() {
        @Override
        public void run() {
            int cycles = 0;
            while (!monitorThread.isInterrupted()) {
                // The check runs before the increment, so the first reset comes about 60 s after
                // start and later ones every 62 s.
                if (cycles++ >= maxCycles) {
                    cycles = 0;
                    ELog.i(CoreInstanceImpl.TAG, engine.getDebugInfo());
                    owner.releaseCalls();
                    owner.stopNetworkModule();
                }
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    ELog.w(CoreInstanceImpl.TAG,
                            "monitor thread run(), interrupted!");
                    break;
                }
            }
            ELog.d(CoreInstanceImpl.TAG, "monitor thread end");
        }
    });

    public EngineMonitor(CoreInstanceImpl owner, ICVSSEngineImpl engine) {
        this.engine = engine;
        this.owner = owner;
    }

    public void startMonitor() {
        monitorThread.start();
    }

    public void stopMonitor() {
        monitorThread.interrupt();
    }
}
