package dk.melnovex.caching.lru;

import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * A simple cache with a flexible removal policy.
 * 
 * Objects may be removed from the cache if they have been:
 * <UL>
 * <LI>inactive for a certain period of time
 * 
 * <LI>alive for a certain period of time
 * 
 * <LI>one of the least used objects
 * 
 * <LI>explicitly removed
 * 
 * <LI>explicitly flushed
 * </UL>
 * 
 * A CacheLoader can be given that is called on cache miss; the loaded
 * object is then put in the cache.
 * 
 * There's an interface CacheListener that can be used to register an interested
 * party for changes in the Cache.
 * 
 * At an interval (sleepInterval) a background thread removes inactive or old
 * objects, and the least used ones if the cache is larger than maxSize.
 * The CacheListeners are notified of each removal.
 */

public class LruCache extends Hashtable implements Runnable
{
        
   
    /**
     * The table stores CacheEntry wrappers. get, put and toArray unwrap them, but inherited
     * methods such as elements() and values() return the wrappers.
     */
    private  Log log= LogFactory.getLog(this.getClass().getName());
    private Thread flusher = null;
    private boolean running = false;
    /**
     * Read once per loop, so a new sleepInterval applies only after the current sleep ends.
     */
    private long sleepInterval = 10000L;
    /**
     * Checked only at each sweep, so the cache can grow past maxSize between sweeps.
     */
    public long maxSize = 1000L;
    /**
     * 5 minutes is 300,000 ms; maxAge below is 30 minutes, 1,800,000 ms. A value of zero or less
     * turns that check off.
     */
    private long accessTimeout = 5L * 60L * 1000L;
    private long maxAge = 30L * 60L * 1000L;
    private CacheLoader loader = null;
    private String cacheName = null;
    private Vector listeners = new Vector();

    public LruCache()
    {
        super();
        startFlusher();
    }

    public LruCache(CacheLoader loader,String cacheName){
        this.loader = loader;
        this.cacheName=cacheName;
        // cacheName is set before the thread starts so the thread name includes it.
        startFlusher();
    }

    
    
    /**
     * Add a CacheListener that will be notified of changes in the Cache.
     * 
     * @param l
     *            the listener that will be notified at changes in Cache
     */
    public void addListener(CacheListener l)
    {
        if (l != null && !listeners.contains(l))
            listeners.addElement(l);
    }

    /**
     * Remove a CacheListener
     * 
     * @param l
     *            the listener that will be removed.
     */
    public void removeListener(CacheListener l)
    {
        if (l != null && listeners.contains(l))
            listeners.remove(l);
    }

    /**
     * calling this method will empty the complete cache
     */
    public synchronized void flush()
    {
        // Listeners get an Enumeration of CacheEntry wrappers, and clear runs as soon as they
        // return, so they must read it inside onFlushed.
        notifyFlushed(super.elements());
        super.clear();
    }

    /**
     * Get an object with a certain key out of the cache. If the object is
     * cached, this method marks the object as used, which counts towards
     * the least-used eviction.
     * 
     * On a miss with a loader set, the loader is asked for the object and
     * a non-null result is put in the cache.
     */
    public Object get(Object key)
    {
        CacheEntry entry;
        synchronized (this)
        {
            // Only the lookup is locked. The loader below runs unlocked, so concurrent misses on
            // one key can each call it and the last put wins.
            entry = (CacheEntry) super.get(key);
        }
        if (entry == null && loader==null){
            notifyMiss(key);
            return null;
        }else{
            if ( entry == null && loader != null){
                synchronized (this) {
                    // Someone may have been quicker.
                    entry= (CacheEntry) super.get(key);
                    // A miss is reported only if the key is still absent under the lock.
                    if ( entry == null ){
                        notifyMiss(key);
                    }    
                }
                // Ask the loader.
                Object loadedObject =  loader.load(key);
                   
                synchronized(this){
                    // Null results are not cached, so the next get for that key calls the loader
                    // again.
                    if ( loadedObject != null)
                        putEntry(key,loadedObject);    
                }
                
                // No hit is reported for a loaded value; listeners see only onMiss and onAdded.
                return loadedObject;    
            }    
        }    
        notifyHit(key);
        // getValue counts as a use: it raises hitCount and restarts the idle timer.
        return entry.getValue();
    }
    
    

    /**
     * Notifies the CacheListeners that an object was not found in cache
     * 
     * @param key
     */
    private void notifyMiss(Object key)
    {
        if (log.isDebugEnabled()){
            log.debug("cache miss " + key);
        }
        // Listeners run on the calling thread, usually with the cache lock held. An exception from
        // one skips the rest and reaches the caller.
        for (int i = 0; i < listeners.size(); i++)
        {
            ((CacheListener) listeners.elementAt(i)).onMiss(key);
        }
    }

    /**
     * Notifies the CacheListeners that an object was placed in Cache
     * 
     * @param key
     * @param obj
     */
    private void notifyAdded(Object key, Object obj)
    {
        if (log.isDebugEnabled()){
            log.debug("cache added " + key);
        }
        
    	
        for (int i = 0; i < listeners.size(); i++)
        {
            ((CacheListener) listeners.elementAt(i)).onAdded(key, obj);
        }
    }

    /**
     * Notifies the CacheListeners that an object was removed from Cache
     * 
     * @param key
     *            the key under which the object was stored
     * @param obj
     *            the object that was removed
     * @param reason
     *            one of REASON_*
     */
    private void notifyRemoved(Object key, Object obj, int reason)
    {
    	
        if (log.isDebugEnabled()){
            log.debug("cache removed object " + key);
        }

        for (int i = 0; i < listeners.size(); i++)
        {
            ((CacheListener) listeners.elementAt(i)).onRemoved(key, obj,
                    reason);
        }
    }

    /**
     * Notifies the CacheListeners that an object was found in Cache
     * 
     * @param key
     */
    private void notifyHit(Object key)
    {
        if (log.isDebugEnabled()){
            log.debug("cache hit object " + key);
        }
    	
        for (int i = 0; i < listeners.size(); i++)
        {
            ((CacheListener) listeners.elementAt(i)).onHit(key);
        }
    }

    /**
     * Notifies the CacheListeners that the cache was flushed
     * 
     * 
     */
    private void notifyFlushed(Enumeration entries)
    {
        if (log.isDebugEnabled()){
            log.debug("cache flushed");
        }
    	
        for (int i = 0; i < listeners.size(); i++)
        {
            ((CacheListener) listeners.elementAt(i)).onFlushed(entries);
        }
    }

    /**
     * the maxAge: the longest amount of time an object may reside in the cache
     */
    public synchronized long getMaxAge()
    {
        return maxAge;
    }

    /**
     * the sleepInterval: the shortest amount of time between
     * 
     * cleansups in Cache
     */
    public synchronized long getSleepInterval()
    {
        return sleepInterval;
    }

    /**
     * the accessTimeout: the longest amount of time an object may reside in
     * cache unused
     */
    public synchronized long getAccessTimeout()
    {
        return accessTimeout;
    }

    /**
     * gets an array of the objects stored in Cache
     * 
     * @return en Object[] with the values of the Cache
     * 
     */
    public synchronized Object[] toArray()
    {
        Vector v = new Vector();
        Enumeration entries = super.elements();
        while (entries.hasMoreElements())
        {
            // Each getValue counts as a use, so this raises every hit count and restarts every
            // idle timer.
            v.addElement(((CacheEntry) entries.nextElement()).getValue());
        }
        Object obj[] = new Object[v.size()];
        v.copyInto(obj);
        return obj;
    }

    /**
     * start the cleaner thread
     */
    private void startFlusher()
    {
        flusher = new Thread(this);
        flusher.setPriority(Thread.MIN_PRIORITY);
        // A daemon thread never keeps the JVM alive. running is set before start so the loop does
        // not exit at once.
        flusher.setDaemon(true);
        running = true;
        if (cacheName!=null){
            flusher.setName("LruCache flusher for: " + cacheName);
        }else{
            flusher.setName("LruCache flusher");
        }
        flusher.start();
    }

    /**
     * overrides the put to keep track of Cache usage.
     * 
     */
    public synchronized Object put(Object key, Object value)
    {
        // Returns the replaced CacheEntry wrapper rather than the previous value, or null if there
        // was none.
        return putEntry(key, value);
    }

    /**
     * removes the least used entries in cache called if cache size is too large
     */
    private synchronized void evictLeastUsed()
    {
        // remove every entry with a hitCount of at most 2
        Enumeration e = elements();
        // The Enumeration from Hashtable.elements() is not fail-fast, so removing entries during
        // the walk does not throw.
        while (e.hasMoreElements())
        {
            CacheEntry entry = (CacheEntry) e.nextElement();
            // hitCount starts at 1 and each read adds 1. An entry read once has 2 and is removed;
            // one read twice has 3 and stays. The sweep does not stop once the cache is at
            // maxSize.
            if (entry.hitCount <= 2)
            {
                Object key = entry.key;
                Object value = entry.getValue();
                super.remove(key);
                notifyRemoved(key, value, CacheListener.REASON_LEAST_USED);
            }
        }
    }
    
    /**
     * removes the entries older than getMaxAge
     */
    private synchronized void evictExpired(){
        if ( getMaxAge() <= 0 )
            return;
        
        long now = System.currentTimeMillis();
        Enumeration e = elements();
        while (e.hasMoreElements()){
            CacheEntry entry = (CacheEntry) e.nextElement();
            // With maxAge 1,800,000 an entry created at t is removed at the first sweep after t +
            // 30 minutes, up to one sleepInterval late.
            if (now - entry.created > getMaxAge()){
                Object key = entry.key;
                Object value= entry.getValue();
                super.remove(key);
                notifyRemoved(key, value,
                        CacheListener.REASON_MAX_AGE);
            }
        }
    }



    /**
     * removes the entries unused for longer than getAccessTimeout
     */
    private synchronized void evictIdle()
    {
        long now = System.currentTimeMillis();
        if ( getAccessTimeout() <= 0 )
            return;
        Enumeration e = elements();
        while (e.hasMoreElements())
        {
            CacheEntry entry = (CacheEntry) e.nextElement();
            if (now - entry.lastAccess > getAccessTimeout())
            {
                Object key = entry.key;
                Object value= entry.getValue();
                super.remove(key);
                notifyRemoved(key, value,
                        CacheListener.REASON_ACCESS_TIMEOUT);
            }
        }
    }

    /**
     * cleansup the cache
     */
    public void run()
    {

        while (running)
        {
            try
            {
                Thread.sleep(sleepInterval);

                // The age and idle sweeps always run. Least-used eviction runs only if the cache
                // is still over maxSize after them.
                if (size() > maxSize)
                {
                    evictExpired();
                    evictIdle();
                    if (size() > maxSize)
                    {
                        evictLeastUsed();
                    }
                }
                else
                {
                    evictExpired();
                    evictIdle();
                }
            }
            catch (InterruptedException e)
            {
                running = false;
            }
            catch (Throwable e)
            {
                // Catching Throwable, including listener failures, keeps the loop going;
                // interrupting the thread stops it.
                e.printStackTrace();
                System.err.println("Problem cleaning up LruCache");
            }
        }
    }

    public synchronized void setSleepInterval(long sleepInterval)
    {
        this.sleepInterval = sleepInterval;
    }

    /**
     * NB: if accessTimeout is larger than maxAge, maxAge will be set to
     * equal accessTimeout.
     */
    public synchronized void setAccessTimeout(long accessTimeout)
    {
        this.accessTimeout = accessTimeout;
        if (this.accessTimeout > maxAge)
        {
            maxAge = this.accessTimeout;
        }
    }

    /**
     * Nothing here compares against accessTimeout, so a later setMaxAge can leave maxAge below it.
     */
    public synchronized void setMaxAge(long maxAge)
    {
        this.maxAge = maxAge;
    }

    // ADD AN ENTRY AND NOTIFY
    private synchronized Object putEntry(Object key, Object value)
    {
        // Listeners hear of the add before it is stored. A replaced entry gets no onRemoved, and
        // the new entry starts created and hitCount over.
        notifyAdded(key, value);
        return super.put(key, new CacheEntry(key,value));
    }

    public synchronized Object remove(Object key)
    {
        // Listeners are told only about keys that are present, and before removal. The return
        // value is the CacheEntry wrapper.
        Object entry = super.get( key );
        if ( entry != null)
            notifyRemoved(((CacheEntry)entry).key, ((CacheEntry)entry).getValue(), CacheListener.REASON_REMOVED );
            
        return super.remove(key);
    }

}
