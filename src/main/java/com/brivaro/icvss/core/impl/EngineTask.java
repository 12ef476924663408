/*
 * Queued through scheduleTask; getName labels the task, for example with its method.
 */
package com.brivaro.icvss.core.impl;

/**
 * A unit of work run on the engine thread.
 */
public abstract class EngineTask {

    public abstract void run();

    public abstract String getName();
}
