/*
 * HashMap whose put gathers repeated nested MultiValueMaps under one key. The second one under a
 * key turns the entry into a list holding both, and later ones are appended to that list.
 */
package app.stream.grid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiValueMap extends HashMap implements Serializable {
    // A nested map put under a key that already has a value is collected into a list.
    @Override
    public synchronized Object put(Object key, Object value) {
        List list;
        if ((value instanceof MultiValueMap)) {
            Object existing = get(key);
            if (existing != null) {
                if ((existing instanceof MultiValueMap)) {
                    list = new ArrayList();
                    list.add(existing);
                } else if ((existing instanceof List)) {
                    list = (List) existing;
                } else {
                    // An existing value that is neither a map nor a list is dropped, so the key
                    // then holds a list containing only the new map.
                    list = new ArrayList();
                }
                list.add(value);
                return super.put(key, list);
            }
        }
        return super.put(key, value);
    }
}
