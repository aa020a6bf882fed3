/*
 * Tests combine the two helpers as register, act, then wait on the list: listen swaps in a
 * placement listener that appends to a caller-given list, and until drains the main looper while
 * polling.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.minovex.adsdk.MinovexAd;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.common.util.AdError;

import java.util.List;
import java.util.function.BooleanSupplier;

/** What the ad tests share: a placement listener that records its calls, and a wait on the main looper. */
public final class AdEvents {
    private AdEvents() {
    }

    /** Records "error|show|reward|close PLACEMENT" into events. */
    public static void listen(String placement, List<String> events) {
        // Each entry uses the placement name the SDK passes to the callback, not the one given
        // here.
        MinovexAd.setADListener(placement, new IADListener() {
            @Override
            public void onError(String placement, AdError error) {
                events.add("error " + placement);
            }

            @Override
            public void onADShow(String placement) {
                events.add("show " + placement);
            }

            @Override
            public void onRewardedVideoCompleted(String placement) {
                events.add("reward " + placement);
            }

            @Override
            public void onADClose(String placement) {
                events.add("close " + placement);
            }
        });
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Reaching the deadline does not fail: until just returns, so the caller's next assertion
        // must check the outcome.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last drain runs the tasks posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
