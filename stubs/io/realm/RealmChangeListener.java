/** Stand-in for Realm's RealmChangeListener: called after each commit to the store. */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
