package com.brivaro.icvss.api;

/**
 * An event about a buddy, as CoreInstanceImpl.onBuddyEvent receives it.
 */
public interface BuddyEvent {
}
