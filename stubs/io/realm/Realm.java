/** Stand-in for Realm's Realm: an in-memory object store, one per configuration file path, shared
 *  by all instances of that configuration in the process. Listeners are called synchronously on commit. */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    static class Store {
        final List<RealmObject> objects = new ArrayList<>();
        final Map<Object, Runnable> listeners = new LinkedHashMap<>();
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    private static Context context;
    private static RealmConfiguration defaultConfiguration;
    final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context c) {
        context = c;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("No default RealmConfiguration set");
        String path = new File(context.getFilesDir(), defaultConfiguration.name).getPath();
        Store store = STORES.get(path);
        if (store == null) STORES.put(path, store = new Store());
        return new Realm(store);
    }

    /**
     * No-op here; real Realm releases its reference-counted instance.
     */
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Unlike Realm, needs no open transaction and accepts a duplicate primary key instead of
     * throwing.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    field.set(object, primaryKeyValue);
                }
            }
            object.store = store;
            store.objects.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        store.objects.removeIf(clazz::isInstance);
    }

    /**
     * Returns the stored objects themselves, not the detached copies Realm makes, so edits reach
     * the store.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> list = new ArrayList<>();
        for (E object : objects) list.add(object);
        return list;
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
        for (Runnable listener : new ArrayList<>(store.listeners.values())) listener.run();
    }

    /**
     * If the transaction throws, nothing is rolled back, unlike Realm, which cancels it.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransaction(transaction);
        // Realm reports success through the caller's looper, after the caller's own code has run
        new Handler(Looper.myLooper()).post(onSuccess::onSuccess);
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        store.listeners.put(listener, () -> listener.onChange(this));
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        store.listeners.remove(listener);
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }
}
