/** Stand-in for Realm's RealmResults: a list of a query's live objects; its listeners re-run the query. */
package io.realm;

import java.util.ArrayList;
import java.util.Date;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    public RealmResults<E> sort(String field) {
        RealmResults<E> sorted = new RealmResults<>(query);
        sorted.addAll(this);
        sorted.sort((a, b) -> RealmQuery.compare(RealmQuery.value(a, field), RealmQuery.value(b, field)));
        return sorted;
    }

    public Date maxDate(String field) {
        return (Date) maxOf(field);
    }

    Object maxOf(String field) {
        Object max = null;
        for (E e : this) {
            Object v = RealmQuery.value(e, field);
            if (v != null && RealmQuery.compare(v, max) > 0) max = v;
        }
        return max;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // Each change hands the listener a new findAll result, unlike Realm, which passes the same
        // live results it was registered on.
        query.realm.store.listeners.put(listener, () -> listener.onChange(query.findAll()));
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.realm.store.listeners.remove(listener);
    }
}
