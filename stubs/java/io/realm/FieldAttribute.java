// Stand-in for Realm's io.realm.FieldAttribute (see Realm.java).
package io.realm;

public enum FieldAttribute {
    INDEXED, PRIMARY_KEY, REQUIRED
}
