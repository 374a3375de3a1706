// Stand-in for Realm (io.realm), which cannot run on the host JVM (Android native library, Gradle bytecode transformer): objects kept in memory, one store per configuration name.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<String, Map<Class<?>, List<RealmModel>>> stores = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    final Map<Class<?>, List<RealmModel>> store;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        synchronized (stores) {
            Map<Class<?>, List<RealmModel>> s = stores.get(configuration.name);
            if (s == null) {
                s = new HashMap<>();
                stores.put(configuration.name, s);
            }
            store = s;
        }
    }

    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // A new instance each call, with its own transaction flag; Realm shares one per thread and
        // checks schemaVersion and migration on open.
        return new Realm(defaultConfiguration);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        // Nothing was buffered: inserts and deletes already changed the shared store, and other
        // instances saw them before commit.
        inTransaction = false;
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** Stores a copy of the object, as Realm does for an unmanaged object. */
    public void insert(RealmModel object) {
        checkInTransaction();
        RealmModel copy;
        try {
            copy = object.getClass().getDeclaredConstructor().newInstance();
            for (Class<?> c = object.getClass(); c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    f.set(copy, f.get(object));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + object.getClass().getName(), e);
        }
        synchronized (store) {
            List<RealmModel> rows = store.get(object.getClass());
            if (rows == null) {
                rows = new ArrayList<>();
                store.put(object.getClass(), rows);
            }
            rows.add(copy);
        }
    }

    public void close() {
        // Only clears the flag; the instance stays usable, unlike Realm, which throws after close.
        inTransaction = false;
    }
}
