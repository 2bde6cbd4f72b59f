// Stand-in for the ad SDK's AdDefines (not available from Maven Central).
// decode() decodes nothing: it returns its argument unchanged.
package com.drametro;

public class AdDefines {

    public static String decode(String s) {
        return s;
    }
}
