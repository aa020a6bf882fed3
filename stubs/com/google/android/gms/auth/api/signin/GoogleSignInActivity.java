// Stand-in for Google's sign-in screen: a local sign-in with no account to choose. Once shown it
// signs in: its result carries the ID token of a new account, made for the requested web client.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class GoogleSignInActivity extends Activity {
    static final String EXTRA_CLIENT_ID = "client_id";
    static final String EXTRA_ID_TOKEN = "id_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String clientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID_TOKEN, clientId + "." + UUID.randomUUID()));
        finish();
    }
}
