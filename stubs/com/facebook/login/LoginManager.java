// Stand-in for the Facebook SDK's LoginManager: it starts the login screen (LoginActivity) for a
// result from the caller's fragment, and reads that result when the CallbackManager hands it on.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    static final int LOGIN_REQUEST_CODE = 0xFB;

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String token = data == null ? null : data.getStringExtra(LoginActivity.EXTRA_TOKEN);
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode != Activity.RESULT_OK || token == null) {
                callback.onError(new FacebookException("login screen answered " + resultCode + " without a token"));
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(token)));
            }
        });
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        // The permissions are ignored here, while the SDK asks the user to grant them.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), LoginActivity.class), LOGIN_REQUEST_CODE);
    }

    /** The stand-in keeps no login to forget. */
    public void logOut() {
    }
}
