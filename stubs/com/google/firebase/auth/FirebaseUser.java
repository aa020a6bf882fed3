// Stand-in for Firebase Auth's user: a uid and the providers linked to it; no provider means an
// anonymous user. Its ID token is made on first request and kept until a refresh is forced.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {
    final String uid = UUID.randomUUID().toString().replace("-", "");
    final List<String> providers = new ArrayList<>();
    private String idToken;

    FirebaseUser() {
    }

    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // Kept until forced here, whereas Firebase also refreshes a token that has expired, which
        // happens after an hour.
        if (idToken == null || forceRefresh) {
            idToken = uid + "." + UUID.randomUUID();
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }

    @Override
    public String toString() {
        synchronized (FirebaseAuth.getInstance()) {
            return "FirebaseUser{uid=" + uid + (providers.isEmpty() ? ", anonymous" : ", providers=" + providers) + "}";
        }
    }
}
