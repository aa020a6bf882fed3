/*
 * answer sets up the started screen only when ok, reads back the result it set, tears it down, and
 * hands the code and data to the requester's shadow.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What Android does with a screen started for a result: "ok" shows the screen and hands back the
 * result it set, "cancel" is the user leaving it; either way the result reaches the requester
 * (the activity or the fragment that started it).
 */
public final class ScreenResult {
    private ScreenResult() {
    }

    public static void answer(Activity requester, Intent request, boolean ok) throws ClassNotFoundException {
        // A cancel, or an ok screen that never calls setResult, delivers RESULT_CANCELED with null
        // data.
        int code = Activity.RESULT_CANCELED;
        Intent data = null;
        if (ok) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request).setup();
            code = shadowOf(screen.get()).getResultCode();
            data = shadowOf(screen.get()).getResultIntent();
            // The screen is torn down after its result is read so it does not stay open as a live
            // activity.
            screen.pause().stop().destroy();
        }
        shadowOf(requester).receiveResult(request, code, data);
    }
}
