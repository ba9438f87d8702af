package dk.melnovex.caching.lru;

import java.util.Enumeration;

/**
 * Callbacks run synchronously on the thread that changed the cache, often while it holds the cache
 * lock.
 */
public interface CacheListener {

	
	
    /**
     * Passed to onRemoved. A flush is reported through onFlushed instead.
     */
    public static final int REASON_ACCESS_TIMEOUT=1;
    public static final int REASON_MAX_AGE=2;
    public static final int REASON_LEAST_USED=3;
    public static final int REASON_REMOVED=4;
    
    
    void onHit(Object key);
    
    void onMiss(Object key);
    
    /**
     * means that the object found with key has been removed
     * from the cache for the given reason (one of REASON_*).
     *
     */
	void onRemoved(Object key, Object object, int reason );
	
	/**
     * marks that the object found with key has been added 
     * to the cache.
     *
     */
	void onAdded(Object key, Object object);

	/**
	 * Enumerates CacheEntry wrappers; it is usable only during this call.
	 */
	void onFlushed(Enumeration entries);

}
