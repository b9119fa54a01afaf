/*
 * Immutable snapshot of a lock state and optional owner name, stamped at creation so callers can
 * check it against a millisecond time-to-live.
 */
package com.talrorix.chestlock;

/**
 * Cached lock information for performance optimization
 */
public class CachedLockInfo {
    private final boolean isLocked;
    private final String ownerName;
    private final long timestamp;
    private final long ttl; // Time to live in milliseconds

    public CachedLockInfo(boolean isLocked, String ownerName, long ttl) {
        this.isLocked = isLocked;
        this.ownerName = ownerName;
        // Age and expiry count from construction, so the TTL starts here.
        this.timestamp = System.currentTimeMillis();
        this.ttl = ttl;
    }

    public CachedLockInfo(boolean isLocked, long ttl) {
        this(isLocked, null, ttl);
    }

    public boolean isLocked() {
        return isLocked;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isExpired() {
        // Strictly greater, so with ttl 5000 an entry aged exactly 5000 ms is not yet expired.
        return (System.currentTimeMillis() - timestamp) > ttl;
    }

    public long getAge() {
        return System.currentTimeMillis() - timestamp;
    }
}
