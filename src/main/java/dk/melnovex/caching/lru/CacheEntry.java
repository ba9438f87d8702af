/*
 * Holds a cached value with its creation time, last-access time and a hit count, which each
 * getValue call raises.
 */
package dk.melnovex.caching.lru;

class CacheEntry {
    public long lastAccess;
    public long created;
    /**
     * Starts at 1, so an entry read once holds 2.
     */
    public long hitCount =1L;
    public Object key;
    
    private Object value;
    CacheEntry(Object key, Object value)
    {
        lastAccess = System.currentTimeMillis();
        this.created = lastAccess;
        this.key=key;
        this.value=value;
    }
 
    private synchronized void touch()
    {
        hitCount++;
        lastAccess = System.currentTimeMillis();
    }
    
    public Object getValue(){
        touch();
        return value;
    }

   
}
