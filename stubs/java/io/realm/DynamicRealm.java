// Stand-in for Realm's io.realm.DynamicRealm (see Realm.java): gives a migration the schema of a store.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(Realm realm) {
        schema = new RealmSchema(realm);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
