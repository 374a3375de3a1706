// Stand-in for Realm's io.realm.RealmSchema (see Realm.java): the classes of a store, by simple name.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
    final Realm realm;
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema(Realm realm) {
        this.realm = realm;
        synchronized (realm.store) {
            for (Class<?> c : realm.store.keySet()) {
                classes.put(c.getSimpleName(), new RealmObjectSchema(this, c.getSimpleName()));
            }
        }
    }

    public RealmObjectSchema get(String className) {
        // Null for a class with no stored objects yet, where Realm knows every model class.
        return classes.get(className);
    }

    public RealmObjectSchema create(String className) {
        RealmObjectSchema schema = new RealmObjectSchema(this, className);
        classes.put(className, schema);
        return schema;
    }
}
