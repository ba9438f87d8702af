/*
 * Loads the object for a key; LruCache calls it on a cache miss.
 */
package dk.melnovex.caching.lru;

public interface CacheLoader{

	Object load(Object key);
}
