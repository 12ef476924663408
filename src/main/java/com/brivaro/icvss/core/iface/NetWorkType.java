/*
 * Chooses how incoming messages are delivered to the engine.
 */
package com.brivaro.icvss.core.iface;

/**
 * How messages reach the engine: INTENT without a selector loop, NIO through SelectorService.
 */
public enum NetWorkType {
    INTENT,
    NIO
}
