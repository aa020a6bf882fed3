// Stand-in for Firebase Auth: a local sign-in that keeps its users in memory. One credential maps to
// one user, anonymous sign-in makes a new user, link adds a provider to a user, and signOut clears
// the current user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> users = new HashMap<>();
    /**
     * Held only in memory, whereas Firebase keeps the signed-in user across app restarts.
     */
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser();
        return Tasks.forResult(new AuthResult());
    }

    /** Signs in the user of this credential, made on its first use. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = users.get(credential.key());
        if (user == null) {
            user = new FirebaseUser();
            user.providers.add(credential.provider);
            users.put(credential.key(), user);
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult());
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Adds the credential's provider to the user, unless the user has that provider or the credential has a user. */
    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        if (user.providers.contains(credential.provider)) {
            // Plain Exceptions here, whereas Firebase fails these with FirebaseAuthException
            // subclasses such as FirebaseAuthUserCollisionException.
            return Tasks.forException(new Exception("User has already been linked to the given provider."));
        }
        if (users.containsKey(credential.key())) {
            return Tasks.forException(new Exception("This credential is already associated with a different user account."));
        }
        user.providers.add(credential.provider);
        users.put(credential.key(), user);
        return Tasks.forResult(new AuthResult());
    }
}
