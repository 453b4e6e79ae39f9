/*
 * Starts from the low 20 bits of the clock, so the first ids differ between runs; ids increase
 * atomically across threads.
 */
package com.mivorio.dev794332.app951468;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two PendingIntents of the app replace each other.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFF));

    public static int next() {
        return lastId.incrementAndGet();
    }
}
