/** Stand-in for Firebase's DatabaseReference: a path into a static in-memory map ("smokegram/<key>" -> value);
 *  writes and reads complete at once and answer their listeners synchronously. */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {
    private static final Map<String, Object> STORE = new HashMap<>();
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String key) {
        return new DatabaseReference(path + "/" + key);
    }

    public void setValue(Object value) {
        if (value == null) STORE.remove(path);
        else STORE.put(path, value);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        listener.onComplete(null, this);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(STORE.get(path)));
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
