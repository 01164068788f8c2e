/** Stand-in for Google Sign-In's GoogleSignInAccount. Simplification: the id token is the account's email,
 *  which is all Firebase Auth's stand-in needs to sign that account in. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return email;
    }
}
