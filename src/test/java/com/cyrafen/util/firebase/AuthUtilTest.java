/*
 * Robolectric tests for AuthUtil's Google, Facebook and anonymous sign-in, account linking,
 * sign-out and Firebase token calls. Before each test an activity is launched and the static
 * sign-in state is reset. Each test starts a sign-in, answers the screen the activity started,
 * then drains the main looper so the callback fires. The shared callback counts its calls and
 * keeps the last user and message, and finish() checks that exactly one call happened since the
 * previous check. signOut and getFirebaseToken mostly run on a separate thread, the way Unity
 * calls them.
 */
package com.cyrafen.util.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.login.LoginActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import testsupport.AndroidStart;
import testsupport.ScreenResult;

@RunWith(RobolectricTestRunner.class)
public class AuthUtilTest {
    /**
     * The web client ID passed to every Google call; one test switches to a second ID to check
     * that the token follows the client.
     */
    private static final String CLIENT = "web-client-1";

    private Activity activity;
    private int calls;
    private FirebaseUser user;
    private String message;
    /**
     * Records each callback. Success comes with an empty message; failure comes with a null user
     * and a message.
     */
    private final AuthUtil.AuthCallback callback = (firebaseUser, errorMessage) -> {
        calls++;
        user = firebaseUser;
        message = errorMessage;
    };

    @Before
    public void start() throws Exception {
        activity = AndroidStart.launch().get();
        // AuthUtil is initialized before any call, including the reset below.
        AuthUtil.initAuth();
        // Sign-in state lives in statics, which outlive a test.
        offMainThread(() -> {
            AuthUtil.signOut(activity, CLIENT);
            return null;
        });
    }

    /** Unity calls from its script thread, not from Android's main thread. */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        // FutureTask.get blocks the test thread until the call finishes, so the result is ready
        // before the next assertion; a failure is rethrown wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    private Intent signInScreen() {
        // Takes the next activity started for result; the assertion fails when the code went
        // straight to the callback without a screen.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no sign-in screen was started", request);
        return request.intent;
    }

    /** Answers the sign-in screen; returns the user the callback got. */
    private FirebaseUser answer(boolean ok) throws Exception {
        ScreenResult.answer(activity, signInScreen(), ok);
        return finish();
    }

    /** Runs what the main thread has left; the callback must have been called once since the last time. */
    private FirebaseUser finish() {
        // Callbacks posted to the paused main looper run only when it is idled. The counter is
        // then reset so that each finish checks a single call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls);
        calls = 0;
        return user;
    }

    @Test
    public void googleSignInSignsInOrReportsTheFailure() throws Exception {
        // The reset in start leaves nobody signed in.
        assertFalse(AuthUtil.isSignIn());
        AuthUtil.googleSignIn(activity, CLIENT, callback);
        FirebaseUser signedIn = answer(true);
        assertNotNull(signedIn);
        assertEquals("", message);
        assertTrue(AuthUtil.isSignIn());
        assertSame(signedIn, AuthUtil.getCurrentUser());

        // from the UI thread, where the Google sign-out cannot be waited for
        AuthUtil.signOut(activity, CLIENT);
        // After the UI-thread sign-out the screen opens again rather than reusing the account, and
        // refusing it reports an error.
        AuthUtil.googleSignIn(activity, CLIENT, callback);
        assertNull(answer(false));
        assertTrue(message, message.startsWith("GoogleSignIn Failed! Error code=12501"));
        assertFalse(AuthUtil.isSignIn());
    }

    @Test
    public void cachedGoogleAccountSignsInWithoutTheScreen() throws Exception {
        AuthUtil.googleSignIn(activity, CLIENT, callback);
        FirebaseUser first = answer(true);
        // Signs out of Firebase only, leaving the Google account cached so the next sign-in can
        // skip the screen.
        FirebaseAuth.getInstance().signOut();

        AuthUtil.googleSignIn(activity, CLIENT, callback);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The cached account yields the same FirebaseUser object as the first sign-in.
        assertSame(first, finish());
        assertEquals("", message);

        // an account signed in for another client gets an ID token for this one
        FirebaseAuth.getInstance().signOut();
        AuthUtil.googleSignIn(activity, "web-client-2", callback);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        finish();
        // The prefix ties the refreshed ID token to the new client ID.
        assertTrue(GoogleSignIn.getLastSignedInAccount(activity).getIdToken().startsWith("web-client-2."));
    }

    @Test
    public void linkKeepsTheCurrentUserWhereSignInReplacesIt() throws Exception {
        AuthUtil.anonymouslySignIn(activity, callback);
        FirebaseUser anonymous = finish();
        AuthUtil.googleSignIn(activity, CLIENT, callback);
        // A plain Google sign-in replaces the anonymous user with a different one.
        assertNotSame(anonymous, answer(true));

        offMainThread(() -> {
            AuthUtil.signOut(activity, CLIENT);
            return null;
        });
        AuthUtil.anonymouslySignIn(activity, callback);
        anonymous = finish();
        AuthUtil.linkGoogle(activity, CLIENT, callback);
        // Linking returns the same anonymous user object, now with Google attached.
        assertSame(anonymous, answer(true));
        assertEquals("", message);

        // The cached account's credential now belongs to that user: linking it to another fails.
        FirebaseAuth.getInstance().signOut();
        AuthUtil.anonymouslySignIn(activity, callback);
        finish();
        AuthUtil.linkGoogle(activity, CLIENT, callback);
        // The cached account is used without a screen, and the second anonymous user cannot take
        // its credential, so the callback gets a null user and an Auth Error message.
        assertNull(finish());
        assertTrue(message, message.startsWith("Auth Error: "));

        // Without a current user, a link signs in.
        offMainThread(() -> {
            AuthUtil.signOut(activity, CLIENT);
            return null;
        });
        // With nobody signed in, the link opens the Facebook screen and ends signed in.
        AuthUtil.linkFackbook(activity, callback);
        assertNotNull(answer(true));
        assertTrue(AuthUtil.isSignIn());
    }

    @Test
    public void facebookSignInSignsInCancelsOrRefusesGamingTokens() throws Exception {
        AuthUtil.facebookSignIn(activity, callback);
        assertNotNull(answer(true));
        assertEquals("", message);
        assertTrue(AuthUtil.isSignIn());

        offMainThread(() -> {
            AuthUtil.signOut(activity, CLIENT);
            return null;
        });
        AuthUtil.facebookSignIn(activity, callback);
        // Answering the screen with a failure is reported as a cancel rather than an error.
        assertNull(answer(false));
        assertEquals("sign in cancel", message);

        AuthUtil.facebookSignIn(activity, callback);
        // Returns a successful result whose token has a refused prefix. The callback then gets a
        // null user, and nobody is signed in afterwards.
        shadowOf(activity).receiveResult(signInScreen(), Activity.RESULT_OK,
                new Intent().putExtra(LoginActivity.EXTRA_TOKEN, "GG1234"));
        assertNull(finish());
        assertTrue(message, message.startsWith("Invalid token: must not start with"));
        assertFalse(AuthUtil.isSignIn());
    }

    @Test
    public void anonymousUserHasATokenOffTheMainThreadUntilSignOut() throws Exception {
        AuthUtil.anonymouslySignIn(activity, callback);
        FirebaseUser anonymous = finish();
        assertNotNull(anonymous);
        assertEquals("", message);
        assertTrue(AuthUtil.isSignIn());

        // Off the main thread a token is fetched, and a second call gives the same token.
        String token = offMainThread(AuthUtil::getFirebaseToken);
        assertNotEquals("", token);
        assertEquals(token, offMainThread(AuthUtil::getFirebaseToken));
        // On the main thread the call returns the empty string rather than a token.
        assertEquals("", AuthUtil.getFirebaseToken());

        offMainThread(() -> {
            AuthUtil.signOut(activity, CLIENT);
            return null;
        });
        assertFalse(AuthUtil.isSignIn());
        // After sign-out there is no user, so the token is empty even off the main thread.
        assertEquals("", offMainThread(AuthUtil::getFirebaseToken));
    }
}
