package app.audio;

import java.util.Enumeration;
import java.util.Hashtable;

import app2.AppHost;
import app.resource.ResourceEntry;

public final class StringMap extends AppHost {
    Hashtable map = new Hashtable();

    public final MString getValue(MString key) {
        return map.containsKey(key.value) ? (MString)map.get(key.value) : new MString();
    }
    
    public final IntList getArray(MString key) {
        ObjectList arr = !map.containsKey(key.value) || getValue(key).length() <= 0 ? 
                                    new ObjectList() : getValue(key).split('\u0001');
        IntList valArr = new IntList(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            try {
                valArr.values[i] = Integer.valueOf(((MString)arr.getItem(i)).value);
            }
            catch (Exception e) {
                valArr.values[i] = 0;
            }
        }
        return valArr;
    }
    
    public final void put(MString key, MString val) {
        map.put(key.value, val);
    }
    
    public final void putArray(MString key, IntList val) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < val.values.length; i++) {
            if (i > 0) {
                buffer.append('\u0001');
            }
            buffer.append(val.values[i]);
        }
        map.put(key.value, new MString(buffer.toString()));
    }
    
    public final void readFrom(ResourceEntry reader) {
        map = new Hashtable();
        try {
            int count = reader.readInt();
            for (int i = 0; i < count; i++) {
                MString key = reader.readString();
                MString val = reader.readString();
                map.put(key.value, val);
            }
        }
        catch (Exception e) {
        }
    }
    
    public final void writeTo(ResourceEntry writer) {
        writer.writeInt(map.size());
        for (Enumeration enumerator = map.keys(); enumerator.hasMoreElements();) {
            String key = (String)enumerator.nextElement();
            writer.writeString(new MString(key));
            writer.writeString((MString)map.get(key));
        }
    
    }
}
