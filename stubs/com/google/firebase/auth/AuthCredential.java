// Stand-in for Firebase Auth's credential: a provider and the token it gave.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    /** One credential stands for one account of its provider. */
    String key() {
        return provider + ":" + token;
    }
}
