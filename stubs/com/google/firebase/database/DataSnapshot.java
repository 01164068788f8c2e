/** Stand-in for Firebase's DataSnapshot: the value stored at a path when it was read (null when absent). */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return type.cast(value);
    }
}
