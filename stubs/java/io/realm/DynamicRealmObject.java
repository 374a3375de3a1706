// Stand-in for Realm's io.realm.DynamicRealmObject (see Realm.java): sets a stored object's field by name.
package io.realm;

import java.lang.reflect.Field;

public class DynamicRealmObject {
    private final RealmModel object;

    DynamicRealmObject(RealmModel object) {
        this.object = object;
    }

    /**
     * Stores value unconverted; Realm's set parses a String like "10" into number fields.
     */
    public void set(String fieldName, Object value) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                f.set(object, value);
                return;
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
    }
}
