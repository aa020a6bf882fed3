// Stand-in for the Facebook login screen: a local login with no account to choose. Once shown it
// logs in: its result carries a new access token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class LoginActivity extends Activity {
    public static final String EXTRA_TOKEN = "access_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Answers at once with a random token, while the SDK's screen asks the user to log in.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, "EA" + UUID.randomUUID().toString().replace("-", "")));
        finish();
    }
}
