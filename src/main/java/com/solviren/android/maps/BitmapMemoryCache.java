/*
 * Keeps tile bitmaps in memory, keyed by each tile's key, in an access-ordered map that evicts the
 * least recently used entry once it holds more than maxSize bitmaps. get, put, remove and clear
 * all lock on lruMap. Bitmaps that are evicted or removed are not recycled right away; they are
 * queued on RecycleHandler, which recycles them on the main looper's thread. clear instead
 * recycles every cached bitmap directly on the calling thread.
 */
package com.solviren.android.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Caches the bitmaps of MapTiles in a simple LRU memory cache.
 * The first time a D tile is cached, the cache size is doubled.
 */
class BitmapMemoryCache implements TileCache {
 
    private Map synchronizedMap;
    private LruBitmapMap lruMap;
    RecycleHandler recycler =null;
    
    private boolean cacheResized;

    public BitmapMemoryCache(int maxSize) {
        lruMap = new LruBitmapMap(maxSize);
        synchronizedMap = Collections.synchronizedMap(lruMap);
        // The handler is bound to the main looper, so handleMessage and the actual recycling run
        // on the main thread.
        recycler = new RecycleHandler(maxSize, Looper.getMainLooper());
        
    }

    @Override
    public void clear () {
        synchronized(lruMap) {
            Collection<Bitmap> col = lruMap.values();
            for (Bitmap bitmap:col) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            lruMap.clear();
        }
    }
    
    @Override
    public MapTile get (MapTile mapTile) {
        
        if (mapTile == null) {
            return null;
        }

       String key = mapTile.getKey();
        if (key == null) {
            return null;
        }

        synchronized(lruMap) {
            // With access ordering, a read moves the entry to the most recent end and so changes
            // the map, which is why even get takes the lock.
            Bitmap bmp = (Bitmap) lruMap.get(key);
            if (bmp != null) {
                mapTile.setBitmap(bmp);
                return mapTile;
            }
        }
        return null;
    }
    


    @Override
    public void put (MapTile mapTile) {
        if (!mapTile.isCacheable()) {
            return;
        }
        
        String key  = mapTile.getKey();
        
     
        // This unlocked check is only a fast path; the check under the lock below decides whether
        // to insert.
        if (lruMap.containsKey(key)) {
            return;
        }
        
        Bitmap bmp =  mapTile.getBitmap();
        if (bmp != null) {
            
            synchronized(lruMap) {
                // Double the cache size the first time a D tile is cached; the resize persists.
                if (mapTile.getTileType() == TileType.d && !cacheResized) {
                    int maxSize = lruMap.maxSize;
                    maxSize = maxSize * 2;
                    lruMap.maxSize = maxSize;
                    cacheResized = true;
                }
                
                //Check again whether any other thread added this image
                if (lruMap.containsKey(key)) {
                    return;
                }
                // Inserting may evict an entry: with maxSize 2, a third distinct key makes size 3
                // > 2, so the least recently accessed bitmap is dropped and queued for recycling.
                lruMap.put(key, mapTile.getBitmap());
            }
        }
    }

    
    @Override
    public boolean contains (MapTile tile) {
        return lruMap.containsKey(tile.getKey());
    }
    
  	@Override
	public void release() {
       clear();
    }

    
    @Override
    public void remove (MapTile tile) {
        synchronized(lruMap) {
            Bitmap bmp=(Bitmap) lruMap.remove(tile.getKey());
            // If the key was absent, remove returns null and recycleLater ignores it.
            recycler.recycleLater (bmp);
        }
    }

    
    private class LruBitmapMap extends LinkedHashMap {
        protected int maxSize=0;
        
        public LruBitmapMap (int maxSize) {
            // The true flag orders entries by access rather than insertion, so the eldest entry is
            // the least recently used one.
            super (maxSize, 0.6f, true);
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            // The check runs after each insertion, so a single put removes at most one entry.
            if (size() > maxSize) {
                recycler.recycleLater ((Bitmap) eldest.getValue());
                return true;
            }
            return false;
        }
    }
    
   
    /**
     * Recycles bitmaps on the looper's thread.
     */
    private class RecycleHandler extends Handler {
        ConcurrentLinkedQueue pendingBitmaps=null;
        
        public void recycleLater(Bitmap bmp) {
            if (bmp != null) {
                pendingBitmaps.add(bmp);
                // Each queued bitmap posts a message; a later message may find the queue already
                // drained and do nothing.
                sendEmptyMessage(0);
            }
        }
        
        @SuppressWarnings("unchecked")
        public RecycleHandler (int maxSize, Looper looper) {
           super(looper);
           
           pendingBitmaps = new ConcurrentLinkedQueue();
        }
        
        @Override
        public void handleMessage (Message msg) {
            if (msg.what == 0) {
                while(!pendingBitmaps.isEmpty()) {
                    Bitmap bmp = (Bitmap) pendingBitmaps.poll();
                    // Skips bitmaps that are already recycled, so a repeat recycle is never
                    // attempted.
                    if (bmp != null && !bmp.isRecycled()) {
                        
                        bmp.recycle();
                    }
                }
            }
            super.handleMessage(msg);
        }
    }
    
}
