// Stand-in for Realm's io.realm.RealmModel (see Realm.java): marker of storable classes.
package io.realm;

public interface RealmModel {
}
