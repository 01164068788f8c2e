/** Stand-in for Realm's RealmQuery: filters the store's live objects of one class by field values. */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> filters = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return filter(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Date value) {
        return filter(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) {
        return filter(field, v -> v != null && compare(v, value) >= 0);
    }

    public RealmQuery<E> lessThan(String field, Date value) {
        return filter(field, v -> v != null && compare(v, value) < 0);
    }

    private RealmQuery<E> filter(String field, Predicate<Object> test) {
        filters.add(o -> test.test(value(o, field)));
        return this;
    }

    /**
     * findAll fills this list once from the store, unlike Realm, whose RealmResults are live and
     * update as the data changes.
     */
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(this);
        for (RealmObject o : realm.store.objects) {
            if (clazz.isInstance(o) && filters.stream().allMatch(f -> f.test(o))) results.add(clazz.cast(o));
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public Number max(String field) {
        return (Number) findAll().maxOf(field);
    }

    static Object value(Object object, String field) {
        try {
            Field f = object.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Orders Dates or Numbers of one type; null comes first. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        return ((Comparable<Object>) a).compareTo(b);
    }
}
