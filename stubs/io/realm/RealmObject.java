/** Stand-in for Realm's RealmObject: base class of models; remembers (transiently) the store holding it. */
package io.realm;

public abstract class RealmObject {
    transient Realm.Store store;

    public void deleteFromRealm() {
        store.objects.remove(this);
    }
}
