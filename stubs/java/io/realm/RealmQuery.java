// Stand-in for Realm's io.realm.RealmQuery (see Realm.java): filters stored objects by field value (read by reflection).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmModel> {
    final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        fieldOf(fieldName);
        fields.add(fieldName);
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /** The stored objects that match now, in insertion order. */
    List<E> matches() {
        List<E> found = new ArrayList<>();
        synchronized (realm.store) {
            List<RealmModel> rows = realm.store.get(clazz);
            if (rows == null) return found;
            for (RealmModel row : rows) {
                // Hands out the stored object itself, so setters used outside a transaction change
                // the store, where Realm throws.
                if (matches(row)) found.add(clazz.cast(row));
            }
        }
        return found;
    }

    private boolean matches(RealmModel row) {
        try {
            for (int i = 0; i < fields.size(); i++) {
                if (!Objects.equals(fieldOf(fields.get(i)).get(row), values.get(i))) return false;
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private Field fieldOf(String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }
}
