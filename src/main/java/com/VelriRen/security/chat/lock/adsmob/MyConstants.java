/*
 * Holds the string ids of two ad networks as public constants.
 */
package com.VelriRen.security.chat.lock.adsmob;

public class MyConstants {
    // ad ids (placeholders)
    public static final String LeadFireWorks = "000000000";
    public static final String LeadBoltAd = "000000000";
}
