// Stand-in for Firebase Auth's AuthResult: the outcome of a sign-in or link that succeeded. Callers
// read the user from FirebaseAuth.getCurrentUser().
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
