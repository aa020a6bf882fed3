/*
 * Opens InnerEventDebugActivity after an app launch, types an event name and taps send, then
 * counts the platform lines on stdout. It then flips the time switch on and off, checking that
 * DebugUtil's session time goes to 60000 ms and back to 1800000 ms, and that the label changes and
 * then returns to its first text.
 */
package com.drarania.analyze.inner.debug;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.drarania.analyze.R;
import com.drarania.analyze.util.DebugUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.AndroidStart;
import testsupport.Stdout;

/** T7: the debug screen sends a custom event and switches the session time to 1 min. */
@RunWith(RobolectricTestRunner.class)
public class InnerEventDebugActivityTest {

    @Test
    public void sendsTheTypedEventAndSwitchesTheSessionTime() throws Exception {
        AndroidStart.launch();
        // setup takes the activity through create, start and resume, so its views exist for the
        // test.
        InnerEventDebugActivity activity = Robolectric.buildActivity(InnerEventDebugActivity.class).setup().get();
        try (Stdout out = new Stdout()) {
            ((EditText) activity.findViewById(R.id.event_et)).setText("my_event");
            activity.findViewById(R.id.send_btn).performClick();
            // A typed event reaches all three platforms, one line each.
            assertEquals(1, out.count("[facebook] my_event"));
            assertEquals(1, out.count("[firebase] my_event"));
            assertEquals(1, out.count("[appsflyer] my_event"));
        }
        Switch timeSwitch = activity.findViewById(R.id.time_sw);
        TextView label = activity.findViewById(R.id.time_setting_tv);
        String before = label.getText().toString();
        timeSwitch.performClick();
        // 60 * 1000 = 60000 ms, the 1-minute threshold InnerEventsTest relies on.
        assertEquals(60 * 1000, DebugUtil.getSesStartTime());
        String on = label.getText().toString();
        timeSwitch.performClick();
        // A second click restores 30 * 60 * 1000 = 1800000 ms.
        assertEquals(30 * 60 * 1000, DebugUtil.getSesStartTime());
        assertEquals(before, label.getText().toString());
        // The label shows a different text while the switch is on.
        assertEquals(false, before.equals(on));
    }
}
