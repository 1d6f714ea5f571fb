// Stands in for the host's cache manager: named in-memory caches filled by their loaders, entries expiring after access.
package standin.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

public class HostCaches implements CacheManager {
    private final Map<String, LoadingCache<?, ?>> caches = new ConcurrentHashMap<>();

    /** A second call for a name empties that cache and loads with the new loader from then on. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        // Only the expire-after-access value is read from the settings. Other settings the
        // library's caches apply, such as a maximum entry count or expiry after write, are ignored
        // here.
        Long expiry = settings == null ? null : settings.getExpireAfterAccess();
        LoadingCache<K, V> cache = (LoadingCache<K, V>) caches.get(name);
        if (cache == null) {
            cache = new LoadingCache<>(loader, expiry);
            caches.put(name, cache);
        } else {
            cache.reset(loader, expiry);
        }
        return cache;
    }

    static final class LoadingCache<K, V> implements Cache<K, V> {
        private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();
        private volatile CacheLoader<K, V> loader;
        private volatile Long expireAfterAccess;

        LoadingCache(CacheLoader<K, V> loader, Long expireAfterAccess) {
            this.loader = loader;
            this.expireAfterAccess = expireAfterAccess;
        }

        synchronized void reset(CacheLoader<K, V> newLoader, Long newExpiry) {
            loader = newLoader;
            expireAfterAccess = newExpiry;
            entries.clear();
        }

        @Override
        public V get(K key) {
            long now = System.currentTimeMillis();
            Entry<V> entry = entries.get(key);
            Long expiry = expireAfterAccess;
            if (entry != null && (expiry == null || now - entry.lastAccess <= expiry)) {
                entry.lastAccess = now;
                return entry.value;
            }
            V value = loader == null ? null : loader.load(key);
            if (value == null) {
                entries.remove(key);
            } else {
                entries.put(key, new Entry<>(value, now));
            }
            return value;
        }
    }

    private static final class Entry<V> {
        final V value;
        volatile long lastAccess;

        Entry(V value, long lastAccess) {
            this.value = value;
            this.lastAccess = lastAccess;
        }
    }
}
