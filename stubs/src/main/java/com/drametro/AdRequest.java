// Stand-in for the ad SDK's AdRequest (not available from Maven Central).
// decode() decodes nothing: it returns its argument unchanged.
package com.drametro;

public class AdRequest {

    public static String decode(String s) {
        return s;
    }
}
