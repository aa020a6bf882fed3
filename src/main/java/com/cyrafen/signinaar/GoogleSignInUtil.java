/*
 * Runs a Google sign-in that asks for an ID token for the given server client ID and for the
 * email, then reports the account or an error through SignInCallback.OnGoogleSignIn. A cached
 * account is returned without UI when silentSignIn has already succeeded. Otherwise the sign-in
 * intent is started from the headless fragment, whose callback decodes the returned intent into an
 * account or an error message.
 */
package com.cyrafen.signinaar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInUtil {

    /**
     * The fragment callback checks this code; a result with any other code is ignored and
     * signInCallback is not called.
     */
    private static final int GoogleSignRequestCode = 2021;

    public static void signIn(Activity activity, String serverClientID, SignInCallback signInCallback) {

        GoogleSignInOptions options = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientID)
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, options);

        // A cached account is returned at once with an empty message when a silent sign-in gives
        // it a current ID token for this client. No sign-in screen is shown and no fragment is
        // created.
        GoogleSignInAccount account = getLastSignedInAccount(activity);
        if (account != null) {
            Task<GoogleSignInAccount> silentSignIn = mGoogleSignInClient.silentSignIn();
            // isSuccessful is read at once without waiting, so a silent sign-in still pending
            // falls through to the interactive flow.
            if (silentSignIn.isSuccessful()) {
                signInCallback.OnGoogleSignIn(silentSignIn.getResult(), "");
                return;
            }
        }
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        AsyncActivityAdapter adapter = new AsyncActivityAdapter();
        AsyncActivityEmptyFragment fragment = adapter.getFragment(activity, new AsyncActivityEmptyFragment.Callback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == GoogleSignRequestCode) {
                    // 登录后返回
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    GoogleSignInAccount account = null;
                    String errorMsg = "";
                    try {
                        // getResult throws ApiException on failure, so the callback gets either a
                        // non-null account with an empty message or null with the status code
                        // message.
                        account = task.getResult(ApiException.class);
                    } catch (ApiException e) {
                        // 通过错误码获取具体的失败原因
                        errorMsg = "Error code=" + e.getStatusCode() + ", detail: " + e.getMessage();
                        Log.w("GoogleSignInUtil", errorMsg);
                    }
                    signInCallback.OnGoogleSignIn(account, errorMsg);
                }
            }
        });

        // Starting from the fragment routes the result, with this request code, to the fragment's
        // onActivityResult.
        fragment.startActivityForResult(signInIntent, GoogleSignRequestCode);
    }

    /**
     * Returns the account cached by Google Sign-In, or null when none is signed in.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return GoogleSignIn.getLastSignedInAccount(context);
    }

}
