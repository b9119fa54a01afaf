/*
 * Caches each location's lock answer (locked flag and owner name) in a concurrent map, with a
 * time-to-live and a size cap read from config once at construction. get returns a live entry or
 * null, dropping an expired one as it reads. put stores a new entry; when the map is full it first
 * purges expired entries, then removes a tenth of what remains. Hit, miss and eviction counts are
 * shared atomics that getStats copies into a snapshot. While caching is disabled, get returns null
 * and put and invalidate do nothing, but clear still works.
 */
package com.talrorix.chestlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * High-performance caching system for chest lock checks
 */
public class ChestLockCache {
    private final TalrorixPlugin plugin;
    private final ConcurrentHashMap<LocationKey, CachedLockInfo> cache;
    /**
     * Config gives seconds; multiplying by 1000L in long arithmetic gives milliseconds without int
     * overflow, so the default 300 becomes 300000.
     */
    private final long cacheTTL; // Time to live in milliseconds
    private final int maxSize;

    // Statistics
    private final AtomicLong hits = new AtomicLong(0);
    private final AtomicLong misses = new AtomicLong(0);
    private final AtomicLong evictions = new AtomicLong(0);

    public ChestLockCache(TalrorixPlugin plugin) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfig();

        // Load cache settings from config
        this.cacheTTL = config.getInt("performance.cache_ttl_seconds", 300) * 1000L; // Convert to milliseconds
        // Default 10000; the map's initial capacity below is min(maxSize, 1024), so a large cap
        // does not preallocate a large table.
        this.maxSize = config.getInt("performance.cache_max_size", 10000);

        // Initialize concurrent hash map with initial capacity
        this.cache = new ConcurrentHashMap<>(Math.min(maxSize, 1024), 0.75f);

        if (plugin.isDebugEnabled()) {
            plugin.getLogger().info("[CACHE] Initialized with TTL: " + (cacheTTL / 1000) + "s, Max Size: " + maxSize);
        }
    }

    /**
     * Check if caching is enabled
     */
    public boolean isEnabled() {
        // Reads config on every call, so changing disable_cache takes effect without rebuilding
        // the cache.
        return !plugin.getConfig().getBoolean("performance.disable_cache", false);
    }

    /**
     * Get cached lock information for a location
     */
    public CachedLockInfo get(Location location) {
        if (!isEnabled()) return null;

        LocationKey key = new LocationKey(location);
        CachedLockInfo info = cache.get(key);

        if (info == null) {
            misses.incrementAndGet();
            return null;
        }

        // An expired entry is removed here and counted as a miss, not an eviction.
        if (info.isExpired()) {
            cache.remove(key);
            misses.incrementAndGet();
            return null;
        }

        hits.incrementAndGet();
        return info;
    }

    /**
     * Put lock information in cache
     */
    public void put(Location location, boolean isLocked, String ownerName) {
        if (!isEnabled()) return;

        LocationKey key = new LocationKey(location);

        // Check if we need to evict entries
        if (cache.size() >= maxSize && !cache.containsKey(key)) {
            // Eviction runs only when the map is full and the key is new; overwriting an existing
            // key does not grow the map.
            evictExpired();

            // If still at max size, evict further entries
            if (cache.size() >= maxSize) {
                // With maxSize 10000 this removes 1000 entries; with maxSize 5, 5 / 10 is 0, so
                // Math.max forces at least one removal.
                int toRemove = Math.max(1, maxSize / 10); // Remove 10% when full
                evictEntries(toRemove);
            }
        }

        CachedLockInfo info = new CachedLockInfo(isLocked, ownerName, cacheTTL);
        cache.put(key, info);
    }

    /**
     * Put lock information without owner name
     */
    public void put(Location location, boolean isLocked) {
        // The entry is stored with a null owner name.
        put(location, isLocked, null);
    }

    /**
     * Invalidate cache entry for a location
     */
    public void invalidate(Location location) {
        if (!isEnabled()) return;

        LocationKey key = new LocationKey(location);
        cache.remove(key);

        if (plugin.isDebugEnabled()) {
            plugin.getLogger().info("[CACHE] Invalidated cache for " + location);
        }
    }

    /**
     * Clear entire cache
     */
    public void clear() {
        cache.clear();
        // Counters reset with the entries, so hit rate restarts from zero.
        hits.set(0);
        misses.set(0);
        evictions.set(0);

        if (plugin.isDebugEnabled()) {
            plugin.getLogger().info("[CACHE] Cache cleared");
        }
    }

    /**
     * Evict expired entries
     */
    private void evictExpired() {
        int removed = 0;
        var iterator = cache.keySet().iterator();
        while (iterator.hasNext()) {
            var key = iterator.next();
            CachedLockInfo info = cache.get(key);
            // The null check covers an entry removed by another thread between iterating the key
            // and reading it; ConcurrentHashMap iterators tolerate removal during iteration.
            if (info != null && info.isExpired()) {
                cache.remove(key);
                removed++;
                evictions.incrementAndGet();
            }
        }

        if (plugin.isDebugEnabled() && removed > 0) {
            plugin.getLogger().info("[CACHE] Evicted " + removed + " expired entries");
        }
    }

    /**
     * Evict up to the given number of entries, in the map's iteration order
     */
    private void evictEntries(int count) {
        int removed = 0;
        // Victims follow hash iteration order, not age or last use, so a recently added entry can
        // be removed.
        for (LocationKey key : cache.keySet()) {
            if (removed >= count) break;
            cache.remove(key);
            removed++;
            evictions.incrementAndGet();
        }

        if (plugin.isDebugEnabled() && removed > 0) {
            plugin.getLogger().info("[CACHE] Evicted " + removed + " old entries");
        }
    }

    /**
     * Get cache statistics
     */
    public CacheStats getStats() {
        return new CacheStats(cache.size(), hits.get(), misses.get(), evictions.get());
    }

    /**
     * Cache statistics container
     */
    public static class CacheStats {
        private final int size;
        private final long hits;
        private final long misses;
        private final long evictions;

        public CacheStats(int size, long hits, long misses, long evictions) {
            this.size = size;
            this.hits = hits;
            this.misses = misses;
            this.evictions = evictions;
        }

        public int getSize() { return size; }
        public long getHits() { return hits; }
        public long getMisses() { return misses; }
        public long getEvictions() { return evictions; }
        public double getHitRate() {
            long total = hits + misses;
            // With no lookups the rate is 0.0 instead of dividing by zero; for example, 3 hits and
            // 1 miss give 0.75, which toString prints as 75.00%.
            return total > 0 ? (double) hits / total : 0.0;
        }

        @Override
        public String toString() {
            return String.format("CacheStats{size=%d, hits=%d, misses=%d, evictions=%d, hitRate=%.2f%%}",
                size, hits, misses, evictions, getHitRate() * 100);
        }
    }
}
