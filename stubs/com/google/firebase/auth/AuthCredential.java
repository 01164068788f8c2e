/** Stand-in for Firebase Auth's AuthCredential: holds the Google id token (in this stand-in, the account's email). */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
