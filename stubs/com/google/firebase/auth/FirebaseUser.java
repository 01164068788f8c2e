/** Stand-in for Firebase Auth's FirebaseUser: the signed-in account's email; no photo. */
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
