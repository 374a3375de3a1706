// Stand-in for Realm's io.realm.RealmMigration (see Realm.java); the in-memory store starts empty, so no migration is ever due.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
