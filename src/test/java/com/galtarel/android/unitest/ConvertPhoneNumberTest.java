/*
 * Tests ConvertPhoneNumber.convertPhoneNumber, which formats a number as E.164 for a region code.
 * A hyphenated Japanese mobile number with the lowercase region "jp" gives +81 followed by the
 * number without its leading 0. Empty, null and region-less input come back as given.
 */
package com.galtarel.android.unitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertPhoneNumberTest {
    private final ConvertPhoneNumber converter = new ConvertPhoneNumber();

    @Test
    public void givesE164ForTheRegion() {
        assertEquals("+819012345678", converter.convertPhoneNumber("090-1234-5678", "jp"));
    }

    @Test
    public void leavesEmptyOrRegionlessInputAlone() {
        assertEquals("", converter.convertPhoneNumber("", "JP"));
        assertNull(converter.convertPhoneNumber(null, "JP"));
        // With no region, the input is returned unchanged rather than parsed.
        assertEquals("090", converter.convertPhoneNumber("090", null));
    }
}
