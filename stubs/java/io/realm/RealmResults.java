// Stand-in for Realm's io.realm.RealmResults (see Realm.java): a live list, evaluated again on each read.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int index) {
        // Reruns the query per read, so changes show at once, not at Realm's next refresh.
        return query.matches().get(index);
    }

    @Override
    public int size() {
        return query.matches().size();
    }

    public boolean deleteAllFromRealm() {
        query.realm.checkInTransaction();
        List<E> found = query.matches();
        synchronized (query.realm.store) {
            for (List<RealmModel> rows : query.realm.store.values()) {
                rows.removeIf(row -> found.stream().anyMatch(f -> f == row));
            }
        }
        return !found.isEmpty();
    }
}
