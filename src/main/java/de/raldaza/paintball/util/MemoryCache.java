package de.raldaza.paintball.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Built on an access-ordered LinkedHashMap so the least recently used entries can be removed first.
 * 
 */
public class MemoryCache {
    
    /**
     * 4 MB
     */
    private static final long MAX_CACHE_SIZE = 4 * 1024 * 1024;
    private static final long KEEP_CACHE_MAX_MINUTES = 30;
    
    private static MemoryCache instance;
    private long size = 0;// current allocated size
    /**
     * Access order is on, so reads move an entry to the end and the iterator starts at the least
     * recently used entry.
     */
    private Map<String, Object> cache = Collections
        .synchronizedMap(new LinkedHashMap<String, Object>(10, 1.5f, true));
    /**
     * The constructor always replaces this default through setLimit.
     */
    private long limit = 1000000;// max memory in bytes
    
    /**
     * Reset by clear and by every put, so the age counts from the last write, not from creation.
     */
    private long initialized;
    
    private MemoryCache() {
        // use 25% of available heap size, capped at 4 MB by setLimit
        setLimit(Runtime.getRuntime().maxMemory() / 4);
        initialized = System.currentTimeMillis();
        
    }
    
    public static MemoryCache getInstance() {
        if (instance == null) {
            instance = new MemoryCache();
        }
        return instance;
    }
    
    /**
     * 30 minutes is 1,800,000 ms without a put before everything is dropped.
     */
    private void checkAge() {
        // if older than 30 minutes, clear the cache
        if (System.currentTimeMillis() - initialized > 1000 * 60 * KEEP_CACHE_MAX_MINUTES) {
            Log.w("churchc", "checkAge: too old " + (System.currentTimeMillis() - initialized) / 1000 / 60
                + "min");
            clear();
        }
    }
    
    private void checkSize() {
        Log.d("churchc", "cache size=" + size + " length=" + cache.size());
        if (size > limit) {
            // At most 10 entries are evicted per put, so size can stay above limit afterwards.
            int i = 10; // only try 10 times to free something
            // reduce size until it's ok
            while (size > limit && i > 0) {
                i--;
                
                try {
                    Iterator<Map.Entry<String, Object>> iterator = cache.entrySet().iterator();
                    // The first entry is the least recently accessed one, given access ordering.
                    Map.Entry<String, Object> entry = iterator.next();
                    this.size -= getSizeInBytes(entry.getValue());
                    iterator.remove();
                } catch (Exception e) {
                    Log.w("paint", "cache problem ", e);
                }
            }
            Log.i("churchc", "Clean cache. New size " + cache.size());
        }
    }
    
    public void clear() {
        Log.i("churchc", "clearCache");
        size = 0;
        cache.clear();
        initialized = System.currentTimeMillis();
    }
    
    public Bitmap getBitmap(final String id) {
        Log.i("churchc", "getBitmap(" + id + ")");
        // May clear the whole cache first, so an id that was put more than 30 minutes ago reads as
        // a miss.
        checkAge();
        try {
            if (!cache.containsKey(id)) {
                Log.d("churchc", "cache miss " + id);
                return null;
            }
            
            Log.d("churchc", "read from cache " + id);
            return (Bitmap) cache.get(id);
            
        } catch (NullPointerException ex) {
            return null;
        }
    }
    
    /**
     * Return cache entry, if available
     * 
     * @param id
     * @return null if not avaiable
     */
    public Serializable getSeralizable(final String id) {
        
        Log.i("churchc", "getSerializable(" + id + ")");
        checkAge();
        try {
            if (!cache.containsKey(id)) {
                Log.d("churchc", "cache miss " + id);
                return null;
            }
            
            Log.d("churchc", "read from cache " + id);
            return (Serializable) cache.get(id);
            
        } catch (NullPointerException ex) {
            return null;
        }
    }
    
    /**
     * Caluclate size in bytes used by object. Only use objects that are useful to be stored in the cache.
     * 
     * @param value to put into the cache
     * @see Bitmap
     * @see String
     * @see Serializable
     * @return size in bytes
     */
    private long getSizeInBytes(Object value) {
        if (value == null) {
            return 0;
        }
        
        if (value instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) value;
            // Pixel memory, e.g. 100x100 ARGB_8888 is 400 row bytes times 100, giving 40,000.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
        if (value instanceof String) {
            // counts one byte per char
            return ((String) value).length();
        }
        if (!(value instanceof Serializable)) {
            throw new IllegalArgumentException("illegal type " + value.getClass());
        }
        
        try {
            // serialize value
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(stream);
            try {
                out.writeObject(value);
            } finally {
                out.close();
            }
            // Serialized length is used as an estimate; it includes stream headers.
            return stream.toByteArray().length;
        } catch (Exception e) {
            Log.w("churchc", "failed", e);
            // A value that fails to serialize counts as 0 bytes.
            return 0;
        }
    }
    
    /**
     * Add an entry to the cache, possible types are {@link Bitmap}, {@link String} and {@link Serializable}.
     * 
     * @param id
     * @param value
     */
    public void put(final String id, Object value) {
        try {
            Log.i("churchc", "put into cache " + id);
            if (cache.containsKey(id)) {
                // The old entry's size is removed first so replacing an id does not count it
                // twice.
                size -= getSizeInBytes(cache.get(id));
            }
            cache.put(id, value);
            size += getSizeInBytes(value);
            checkSize();
            
            initialized = System.currentTimeMillis();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
    
    public void setLimit(long new_limit) {
        
        // max size is 4 MB
        limit = Math.min(MAX_CACHE_SIZE, new_limit);
        
        // Floating division prints fractions, e.g. 4194304 bytes shows as 4.0MB.
        Log.i("churchc", "MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
    }
    
}
