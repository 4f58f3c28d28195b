// Stand-in for the in-app billing helper's Base64 (not rebuilt here): hands on to the platform's.
package com.android.vending.billing.util;

public class Base64 {
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
