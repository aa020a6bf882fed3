// Stand-in for Google Sign-In's client: the Intent of the sign-in screen, silent sign-in and sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, GoogleSignInActivity.class)
                .putExtra(GoogleSignInActivity.EXTRA_CLIENT_ID, options.serverClientId);
    }

    /**
     * Signs the last account in again without a screen: its ID token is made anew for this
     * client. With no signed-in account, sign-in is required.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount last = GoogleSignIn.lastAccount;
        if (last == null) {
            return Tasks.forException(new ApiException(GoogleSignIn.SIGN_IN_REQUIRED, "sign in required"));
        }
        String accountId = last.getIdToken().substring(last.getIdToken().lastIndexOf('.') + 1);
        GoogleSignIn.lastAccount = new GoogleSignInAccount(options.serverClientId + "." + accountId);
        return Tasks.forResult(GoogleSignIn.lastAccount);
    }

    /** Forgets the signed-in account. */
    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return Tasks.forResult(null);
    }
}
