/*
 * Tests ScanCamOnInterface, a JavaScript bridge that passes a Boolean to a callback for each
 * message it acts on, collected here into a list. Of three messages, two camera flags and one
 * piece of text that is not JSON, exactly two produce calls.
 */
package com.galtarel.android.qrcode.scan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanCamOnInterfaceTest {
    @Test
    public void cameraScreenOnOpensTheScanViewAndBadJsonShowsProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> calls = new ArrayList<>();
        // calls::add records each Boolean the bridge passes to its callback, in order.
        ScanCamOnInterface bridge = new ScanCamOnInterface(activity, calls::add);
        bridge.postMessage("{\"is_camera_screen_on\":\"1\"}");
        bridge.postMessage("{\"is_camera_screen_on\":\"0\"}");
        bridge.postMessage("not json");
        // Three posts must yield exactly two values, false and then true.
        assertEquals(List.of(false, true), calls);
    }
}
