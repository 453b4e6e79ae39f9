package com.mivorio.dev794332.app951468;

/**
 * Marks work that an activity may hold while it waits for it.
 */
public interface PendingTask {
}
