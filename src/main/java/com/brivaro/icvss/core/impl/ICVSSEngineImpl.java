package com.brivaro.icvss.core.impl;

import com.brivaro.icvss.core.iface.Engine;
import com.brivaro.icvss.core.iface.EventHandler;
import com.brivaro.icvss.nio.base.SimpleWebSocket;
import com.brivaro.icvss.utils.ELog;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * A single worker thread. Messages, tasks and QUIT share one queue and are handled in arrival
 * order on this thread, so handlers and tasks never run at the same time as each other.
 */
public class ICVSSEngineImpl extends Thread implements Engine {
    protected final static String TAG = "engine";
    public enum Status {
       IDLE,
       WAITING,
       HANDLING_MSG,
       HANDLING_TASK,
       QUITING,
       STOPPED
    }

    /**
     * enum for EventType
     */
    private enum EventType {
        UNKNOWN,
        MSG,
        BIN,
        QUIT,
        TASK
    }

    /**
     * private class for Internal Event
     */
    private class Event {
        public EventType type = EventType.UNKNOWN;
        public Object payload = null;
    }

    private HashMap<String, EventHandler> handlersByMethod = new HashMap<>();
    private HashMap<EventType, EventHandler> typeHandlers = new HashMap<>();
    /**
     * Capacity is 1000. Every producer uses offer, which never blocks; when the queue is full the
     * event is logged and dropped.
     */
    private BlockingQueue<Event> eventQueue = new LinkedBlockingQueue<>(1000);
    private EventHandler defaultHandler;
    private Timer timer = new Timer();
    private Status status = Status.IDLE;
    private Event currentEvent = null;

    /**
     * Inner Class for ScheduledTask
     */
    private class ScheduledTask extends TimerTask {
        EngineTask task;
        public ScheduledTask(EngineTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            scheduleTask(task);
        }
    }

    /**
     * Method for get debug information
     * @return debug information string
     */
    public String getDebugInfo() {
        // Read once into a local because the engine thread may clear currentEvent while this
        // method runs.
        Event event = this.currentEvent;
        String msg = "engine info:\n";
        msg = msg + "status: " + status + "\n";
        msg = msg + "event count: " + eventQueue.size() + "\n";
        if (event == null) {
            msg = msg + "event: none\n";
        } else {
            switch (event.type) {
                case QUIT: {
                    msg = msg + "event: quit";
                } break;

                case MSG: {
                    EngineMessage emsg = (EngineMessage)event.payload;
                    msg = msg + "event: handle msg: " + emsg.method;
                } break;

                case TASK: {
                    EngineTask task = (EngineTask)event.payload;
                    msg = msg + "event: handle task: " + task.getName();
                } break;

                default: {
                    msg = msg + "event: unknown";
                } break;
            }
        }

        return msg;
    }

    /**
     * dispatchMessage, implementation for Engine interface method.
     * @param client is an instance SimpleWebSocket.
     * @param endpoint is an instance SocketAddress.
     * @param message  is an instance String.
     *
     */
    @Override
    public void dispatchMessage(SimpleWebSocket client, SocketAddress endpoint, String message) {
        Event event = new Event();
        EngineMessage msg = new EngineMessage();
        try {
            msg.json = new JSONObject(message);
            // With a null fallback, a message that has no "method" gets null and is dropped.
            // Unparsable JSON is dropped in the catch, and neither is queued.
            msg.method = msg.json.optString("method", null);
            if (msg.method == null) {
                ELog.w(TAG, "warning, not found method segment");
                return;
            }

            msg.endpoint = endpoint;
            msg.client = client;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        event.type = EventType.MSG;
        event.payload = msg;

        if (!eventQueue.offer(event)) {
            ELog.e(TAG, "dispatchMessage failed, engine's queue is full, method: ", msg.method);
        }
    }

    /**
     * registerHandler, implementation for Engine interface method.
     * @param method is an instance of String
     * @param handler is an instance of EventHandler
     *
     */
    @Override
    public void registerHandler(String method, EventHandler handler) {
        handlersByMethod.put(method, handler);
    }
    /**
     * set EventHandler for Engine
     * @param handler is an instance of EventHandler
     *
     */
    @Override
    public void setDefaultHandler(EventHandler handler) { defaultHandler = handler; }
    /**
     * register Handler by EventType
     * @param type is an instance of EventType
     * @param handler is an instance of EventHandler
     *
     */
    public void registerTypeHandler(EventType type, EventHandler handler) {
        typeHandlers.put(type, handler);
    }
    /**
     * Method for get BlockingQueue
     * @return is an instance of BlockingQueue<Event>
     */
    public BlockingQueue<Event> getEventQueue() {
        return eventQueue;
    }

    /**
     * scheduleTask, queues a task to run on the engine thread.
     * @param task is an instance of EngineTask
     *
     */
    public void scheduleTask(EngineTask task) {
        Event event = new Event();
        event.type = EventType.TASK;
        event.payload = task;
        if (!eventQueue.offer(event)) {
            ELog.e(TAG, "schedule task failed, engine's queue is full, task name: ", task.getName());
        }
    }
    /**
     * Method for delayed task
     * @param task is an instance of EngineTask
     * @param delay 毫秒
     * @return  TimerTask
     */
    public TimerTask scheduleDelayed(EngineTask task, int delay) {
        ScheduledTask scheduled = new ScheduledTask(task);
        // The delay is in milliseconds. Timer throws IllegalStateException once shutdown has
        // cancelled it, and IllegalArgumentException for a negative delay.
        timer.schedule(scheduled, delay);
        return scheduled;
    }

    /**
     * Default run entry method
     */
    @Override
    public void run() {
        boolean needQuit = false;

        while (!needQuit) {
            Event event = null;
            try {
                status = Status.WAITING;
                // take() blocks until an event arrives. An interrupt ends the loop and leaves
                // queued events unhandled.
                event = eventQueue.take();
                currentEvent = event;
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }

            switch (event.type) {
                // Events queued after QUIT are never handled.
                case QUIT:
                    status = Status.QUITING;
                    needQuit = true;
                    break;

                case MSG:
                    status = Status.HANDLING_MSG;
                    handleEvent(event);
                    break;

                case TASK:
                    status = Status.HANDLING_TASK;
                    // Caught like a handler's exception, so one task cannot stop the loop.
                    try {
                        ((EngineTask)event.payload).run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    ELog.w(TAG, "[ICVSSEngineImpl] warning, unknown event: ", event.type);
                    break;
            }
            // clear
            currentEvent = null;
        }
        status = Status.STOPPED;

        ELog.i(TAG, "engine run is exit, stop: ", needQuit, "\t is: ", isInterrupted());
    }

    /**
     * shutdown, implementation for Engine interface method.
     *
     *
     */
    @Override
    public void shutdown() {
        // The timer is cancelled first so that no delayed task enters the queue after QUIT. Events
        // already ahead of QUIT still run. If the queue is full, QUIT is dropped and the thread
        // keeps running.
        timer.cancel();
        Event event = new Event();
        event.type = EventType.QUIT;
        if (!eventQueue.offer(event)) {
            ELog.e(TAG, "schedule task failed, engine's queue is full, task name: ");
        }
    }

    /**
     * Method for handle Event
     * @param event is an instance of Event
     */
    private void handleEvent(Event event) {
        try {
            EngineMessage msg = (EngineMessage) event.payload;
            // A handler for the exact method wins over defaultHandler. Handler exceptions are
            // caught so that one message cannot stop the loop.
            EventHandler handler = handlersByMethod.get(msg.method);
            if (handler != null) {
                handler.handleMessage(msg);
            } else {
                if (defaultHandler != null) {
                    defaultHandler.handleMessage(msg);
                } else {
                    ELog.w(TAG, "unknown method: ", msg.method);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    } // handleEvent

    @Override
    public void process(EngineMessage msg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
