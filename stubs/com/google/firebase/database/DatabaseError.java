/** Stand-in for Firebase's DatabaseError; the in-memory database never fails, so it carries nothing. */
package com.google.firebase.database;

public class DatabaseError {
}
