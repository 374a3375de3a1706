// Stand-in for Realm's io.realm.RealmObjectSchema (see Realm.java): fields of one class; transform visits its stored objects.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {
    private final RealmSchema schema;
    private final String className;
    private final Map<String, Class<?>> fields = new LinkedHashMap<>();

    RealmObjectSchema(RealmSchema schema, String className) {
        this.schema = schema;
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        // Only recorded; stored objects and attributes are untouched, and a duplicate name
        // overwrites, where Realm throws.
        fields.put(fieldName, fieldType);
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        List<RealmModel> rows = new ArrayList<>();
        synchronized (schema.realm.store) {
            for (Map.Entry<Class<?>, List<RealmModel>> e : schema.realm.store.entrySet()) {
                if (e.getKey().getSimpleName().equals(className)) rows.addAll(e.getValue());
            }
        }
        for (RealmModel row : rows) {
            function.apply(new DynamicRealmObject(row));
        }
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
