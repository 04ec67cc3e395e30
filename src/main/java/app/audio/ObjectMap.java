/*
 * Wraps a Hashtable keyed by plain Strings. put stores under an MString's text, so get,
 * containsKey and remove called with that same text find the entry.
 */
package app.audio;

import java.util.Hashtable;

import app2.AppHost;
import app2.Base;

public final class ObjectMap extends AppHost {
    public Hashtable map;
    
    public ObjectMap() {
        map = new Hashtable();
    }

    public final void clear() {
        map.clear();
    }

    public final void remove(String key) { 
        map.remove(key);
    }

    public final int size() {
        return map.size();
    }

    public final Object get(String key) {
        return map.get(key);
    }

    /**
     * Hashtable rejects null keys and values, so a null obj or a null key.value throws
     * NullPointerException.
     */
    public final void put(MString key, Base obj) {
        map.put(key.value, obj);
    }

    public final void putObject(String key, Object obj) {
        map.put(key, obj);
    }
    
    public final boolean containsKey(String key) {
        return map.containsKey(key);
    }
}   // ObjectMap
