/*
 * Runs a Facebook login that asks for the email and public_profile read permissions, and reports
 * the outcome through SignInCallback.OnFacebookSignIn. A fresh CallbackManager is registered on
 * the shared LoginManager. The headless fragment forwards its activity result to that manager,
 * which lets the SDK call the FacebookCallback built below.
 */
package com.cyrafen.signinaar;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

/**
 * Facebook 登录工具类
 */
public class FacebookSignInUtil {

    public static void signIn(Activity activity, SignInCallback signInCallback) {
        CallbackManager callbackManager = CallbackManager.Factory.create();
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, getSignInCallback(signInCallback));
        AsyncActivityAdapter asyncActivityAdapter = new AsyncActivityAdapter();
        AsyncActivityEmptyFragment signInFragment = asyncActivityAdapter.getFragment(activity, new AsyncActivityEmptyFragment.Callback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        });
        List<String> permissions = Arrays.asList("email", "public_profile");
        // Logging in through the fragment sends the login screen's result to the fragment's
        // onActivityResult, where it is handed to callbackManager.
        loginManager.logInWithReadPermissions(signInFragment, permissions);
    }

    public static void signOut() {
        // Clears only the Facebook login state held by LoginManager; the Firebase session is left
        // as it is.
        LoginManager.getInstance().logOut();
    }

    /**
     * Success passes the access token with an empty message. Cancel and error pass a null token
     * with a message, which the caller uses to tell failure apart.
     */
    private static FacebookCallback getSignInCallback(SignInCallback signInCallback) {
        return new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                signInCallback.OnFacebookSignIn(loginResult.getAccessToken(), "");
            }

            @Override
            public void onCancel() {
                Log.w("FacebookSignInUtil", "sign in cancel");
                signInCallback.OnFacebookSignIn(null, "sign in cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.w("FacebookSignInUtil", "sign in error:" + error.toString());
                signInCallback.OnFacebookSignIn(null, "sign in error:" + error.toString());
            }
        };
    }

}
