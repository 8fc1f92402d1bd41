package com.galtarel.android.unitest;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

public class ConvertPhoneNumber {
    public ConvertPhoneNumber() {
    }

    /**
     * Returns the input unchanged when it is null, empty, or when no region is given. Otherwise
     * returns the E.164 form, and falls back to the raw input if formatting throws.
     */
    public String convertPhoneNumber(String phoneNumber, String a2Code) {
        if (phoneNumber == null || phoneNumber.isEmpty() || a2Code == null) {
            return phoneNumber;
        }

        try {
            // The region code is upper-cased before formatting, in any device language, so "jp"
            // and "JP" give the same result.
            return PhoneNumberUtils.formatNumberToE164(phoneNumber, a2Code.toUpperCase(Locale.ROOT));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return phoneNumber;
        }
    }
}
