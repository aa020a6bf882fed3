/*
 * Wraps Firebase Authentication. It signs in anonymously, or turns a Google ID token or a Facebook
 * access token from the sign-in helpers into a Firebase credential and then signs in with it or
 * links it to the current user. The methods here read the static mAuth that initAuth sets, so
 * initAuth has to be called first. Google and Facebook flows are started on the main thread, their
 * platform results go through getPlatformSignInCallback, and each finished result reaches
 * AuthCallback.onAuthFinish with a user and an empty message, or with null and an error.
 */
package com.cyrafen.util.firebase;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cyrafen.signinaar.FacebookSignInUtil;
import com.cyrafen.signinaar.GoogleSignInUtil;
import com.cyrafen.signinaar.SignInCallback;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.concurrent.ExecutionException;

/**
 * Firebase 为集成第三方登录功能提供了方便、易用的 Authentication SDK，该 SDK 不力度提供了
 * Facebook、Google 等第三方登录接入，还与第三方登录的过程中进行账号注册、账号绑定
 */
public class AuthUtil {

    /**
     * Guards initAuth so repeated calls keep the first FirebaseAuth instance.
     */
    private static boolean initFinished;
    /**
     * Null until initAuth runs; isSignIn, getCurrentUser and the sign-in listeners use it without
     * a null check.
     */
    private static FirebaseAuth mAuth;

    public static void initAuth() {
        if (initFinished) {
            return;
        }
        initFinished = true;
        mAuth = FirebaseAuth.getInstance();
    }

    /**
     * 检查当前是否已经有用户登录了
     *
     * @return true 表示已登录
     */
    public static boolean isSignIn() {
        return mAuth.getCurrentUser() != null;
    }

    /**
     * 获取当前登录用户
     */
    public static FirebaseUser getCurrentUser() {
        return mAuth.getCurrentUser();
    }

    /**
     * 同步获取 Firebase 登录凭证 Token，外部使用建议放在异步线程中执行
     */
    public static String getFirebaseToken() {
        FirebaseUser user = getCurrentUser();
        if (user == null) {
            // No user gives an empty string, the same value as a failed fetch, so callers cannot
            // tell the two apart.
            return "";
        }

        // false returns the cached ID token unless it has expired. Tasks.await blocks the calling
        // thread, and on the main thread it throws IllegalStateException, which the catch turns
        // into an empty string.
        Task<GetTokenResult> taskToken = user.getIdToken(false);
        GetTokenResult result;
        try {
            result = Tasks.await(taskToken);
        } catch (Exception e) {
            return "";
        }
        return result.getToken();
    }

    private static boolean isMainThread() {
        // Compares thread ids with the main looper's thread to decide whether a sign-in has to be
        // posted to the UI thread.
        return Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();
    }

    /**
     * Google 登录
     *
     * @param clientID GCP 中创建的 Web SDK configuration: Web client (auto created by Google Service) 客户端 ID
     * @param callback 登录完成后回调
     */
    @SuppressWarnings("unused")
    public static void googleSignIn(final Activity activity, final String clientID, final AuthCallback callback) {
        // The false flag asks onCredential to sign in with the resulting credential rather than
        // link it.
        if (isMainThread()) {
            GoogleSignInUtil.signIn(activity, clientID,
                    getPlatformSignInCallback(activity, callback, false));
        } else {
            // 如果当前是在异步线程中调用，activity 将无法收到 onActivityResult 回调，抛到主线程中调用来规避
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GoogleSignInUtil.signIn(activity, clientID,
                            getPlatformSignInCallback(activity, callback, false));
                }
            });
        }
    }

    /**
     * Facebook 登录
     */
    @SuppressWarnings("unused")
    public static void facebookSignIn(final Activity activity, final AuthCallback callback) {
        // Same threading rule as googleSignIn: the helper adds a fragment and starts an activity,
        // so it runs on the main thread.
        if (isMainThread()) {
            FacebookSignInUtil.signIn(activity,
                    getPlatformSignInCallback(activity, callback, false));
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FacebookSignInUtil.signIn(activity,
                            getPlatformSignInCallback(activity, callback, false));
                }
            });
        }
    }

    /**
     * 已登录的匿名账号绑定 Google 账号
     *
     * @param clientID 同 googleSignIn
     */
    @SuppressWarnings("unused")
    public static void linkGoogle(final Activity activity, final String clientID, final AuthCallback callback) {
        // The true flag requests a link, but onCredential still falls back to a plain sign-in when
        // no Firebase user is signed in.
        if (isMainThread()) {
            GoogleSignInUtil.signIn(activity, clientID,
                    getPlatformSignInCallback(activity, callback, true));
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GoogleSignInUtil.signIn(activity, clientID,
                            getPlatformSignInCallback(activity, callback, true));
                }
            });
        }
    }

    /**
     * 已登录的匿名账号绑定 Facebook 账号
     */
    @SuppressWarnings("unused")
    public static void linkFackbook(final Activity activity, final AuthCallback callback) {
        // Same as linkGoogle but with the Facebook login; the true flag links only if a Firebase
        // user is signed in.
        if (isMainThread()) {
            FacebookSignInUtil.signIn(activity,
                    getPlatformSignInCallback(activity, callback, true));
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FacebookSignInUtil.signIn(activity,
                            getPlatformSignInCallback(activity, callback, true));
                }
            });
        }
    }

    /**
     * Firebase 匿名登录，callback 将返回一个已匿名登录的 FirebaseUser
     */
    @SuppressWarnings("unused")
    public static void anonymouslySignIn(final Activity activity, final AuthCallback callback) {
        // The listener is bound to the activity, so it is dropped if the activity stops before the
        // task completes.
        mAuth.signInAnonymously()
                .addOnCompleteListener(activity, getFirebaseSignInListener(callback)
                );
    }

    /**
     * On success the user is read back from mAuth rather than from the AuthResult; on failure the
     * exception message gets the "Sign Error: " prefix.
     */
    private static OnCompleteListener<AuthResult> getFirebaseSignInListener(final AuthCallback callback) {
        return new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser user = mAuth.getCurrentUser();
                    callback.onAuthFinish(user, "");
                } else {
                    callback.onAuthFinish(null, "Sign Error: " + task.getException().getMessage());
                }
            }
        };
    }

    /**
     * Same shape as the anonymous listener but used for credential sign-in and linking, with an
     * "Auth Error: " prefix, so a failed link reports null and leaves the current user signed in.
     */
    private static OnCompleteListener<AuthResult> getFirebaseAuthListener(final AuthCallback callback) {
        return new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser user = mAuth.getCurrentUser();
                    Log.d("[Auth]", "Auth Success!");
                    callback.onAuthFinish(user, "");
                } else {
                    callback.onAuthFinish(null, "Auth Error: " + task.getException().getMessage());
                }
            }
        };
    }

    /**
     * 登出，清除期望登录信息
     */
    @SuppressWarnings("unused")
    public static void signOut(Activity activity, String clientID) {
        // Facebook, then Google, then Firebase are signed out in that order. The Google client is
        // built with the same options GoogleSignInUtil.signIn uses.
        FacebookSignInUtil.signOut();
        GoogleSignInOptions options = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientID)
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, options);
        try {
            // Google sign-out errors and interrupts are ignored, so Firebase sign-out below still
            // runs. On the main thread the sign-out is started but not waited for.
            Tasks.await(mGoogleSignInClient.signOut());
        } catch (ExecutionException | InterruptedException | IllegalStateException e) {
        }
        mAuth.signOut();
    }


    /**
     * Adapts the two platform callbacks to AuthCallback; isLink is captured and read later in
     * onCredential.
     */
    private static SignInCallback getPlatformSignInCallback(final Activity activity, final AuthCallback callback, final boolean isLink) {
        return new SignInCallback() {

            @Override
            public void OnGoogleSignIn(GoogleSignInAccount account, String errorMessage) {
                // A null account covers every failure the helper reports, with its message
                // appended after "GoogleSignIn Failed! ".
                if (account == null) {
                    callback.onAuthFinish(null, "GoogleSignIn Failed! " + errorMessage);
                    return;
                }
                String idToken = account.getIdToken();
                Log.d("[Auth]", "OnGoogleSignIn");
                // GoogleAuthProvider takes the ID token with a null access token.
                AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
                onCredential(credential);
            }

            @Override
            public void OnFacebookSignIn(AccessToken token, String errorMessage) {
                String idToken = token == null ? null : token.getToken();
                // A null token and an empty token string both end here, and FacebookSignInUtil's
                // message is passed on unchanged, for example "sign in cancel".
                if (TextUtils.isEmpty(idToken)) {
                    callback.onAuthFinish(null, errorMessage);
                    return;
                }
                Log.d("[Auth]", "OnFacebookSignIn");
                // Tokens starting with GG are rejected before Firebase is called, and the caller
                // gets this message instead.
                if (idToken.startsWith("GG")) {
                    callback.onAuthFinish(null, "Invalid token: must not start with \u2018GG\u2019 as prefix (Facebook Login For Gaming)!");
                    return;
                }
                AuthCredential credential = FacebookAuthProvider.getCredential(idToken);
                onCredential(credential);
            }

            private void onCredential(AuthCredential credential) {
                // Link the credential to the signed-in user when linking is requested, otherwise sign in with it.
                boolean needFirebaseLink = mAuth.getCurrentUser() != null && isLink;
                // When isLink is set but no user is signed in, needFirebaseLink is false and the
                // credential is used to sign in instead.
                if (needFirebaseLink) {
                    firebaseLink(activity, credential);
                } else {
                    firebaseAuth(activity, credential);
                }
            }

            private void firebaseAuth(Activity currentActivity, AuthCredential credential) {
                mAuth.signInWithCredential(credential)
                        .addOnCompleteListener(currentActivity, getFirebaseAuthListener(callback
                        ));
            }

            private void firebaseLink(Activity currentActivity, AuthCredential credential) {
                // Reached only after onCredential saw a non-null user; the user is read again here
                // before linking.
                mAuth.getCurrentUser().linkWithCredential(credential).addOnCompleteListener(currentActivity, getFirebaseAuthListener(callback
                ));
            }
        };
    }

    /**
     * Receives the Firebase user and an empty message on success, or null and a message on
     * failure.
     */
    public interface AuthCallback {
        void onAuthFinish(FirebaseUser firebaseUser, String errorMessage);
    }

}
