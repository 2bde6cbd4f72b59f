/*
 * Static entry points that decide whether one of the ranking activities should be started now,
 * reading flags through AppParameters that the activities themselves set. Nothing is started while
 * no WIFI or MOBILE network is connected.
 */
package com.VelriRen.security.chat.lock.ranking;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.VelriRen.security.chat.lock.AppParameters;

import java.util.List;

public class RankingSystem {

    /**
     * Follows the same order as RankingActivityFacebook.afterViews, so the activity opens on the
     * panel checked here. Only the first unset flag is examined: if its app is not installed,
     * nothing starts and later targets are not tried. For example, with rank_GooglePlus false and
     * no matching app, the rank_twitter and rank_facebok checks never run.
     */
    public static void ShowFacebookRank(Context c){
        AppParameters p = new AppParameters(c);
        if (isOnline(c)) {
            if (!p.getBoolean("rank_GooglePlus", false)) { // gooleplus ==> twitter ==> Facebook
                if (isInstalled("com.google.android.apps.plus", c))
                    c.startActivity(new Intent(c, RankingActivityFacebook_.class));
            } else if (!p.getBoolean("rank_twitter", false)) { // twitter ==> Facebook
                if (isInstalled("com.twitter.android", c))
                    c.startActivity(new Intent(c, RankingActivityFacebook_.class));
            } else if (!p.getBoolean("rank_facebok", false)) { // Facebook
                if (isInstalled("com.facebook.katana", c))
                    c.startActivity(new Intent(c, RankingActivityFacebook_.class));
            }
        }
    }

    /**
     * Lists activities that accept an image/jpeg ACTION_SEND and matches by substring, so any
     * package whose name contains param counts, not only an exact match.
     */
    private static boolean isInstalled(String param,  Context c) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        PackageManager pm = c.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        boolean found = false;
        for (ResolveInfo app : activityList) {
            if ((app.activityInfo.packageName).contains(param)) {
                found = true;
                break;
            }
        }
        return  found;
    }
    /**
     * Starts the +1 activity until google_plus_page is set, then the Play rating activity until
     * PlayAppRanked is set; when both are set it does nothing.
     */
    public static void ShowGooglePlusAndGooglePlayRank(Context c){
        AppParameters p = new AppParameters(c);
        if (!p.getBoolean("google_plus_page", false)) {
            // not yet shown on Google+
            if (isOnline(c)) {
                c.startActivity(new Intent(c, RankingActivityGooglePlus_.class));
            }
        } else { // Google+ done, ask for a Google Play rating
            if (!p.getBoolean("PlayAppRanked", false)) {
                if (isOnline(c)) {
                    c.startActivity(new Intent(c, RankingActivityGooglePlay_.class));
                }
            }
        }
    }

    private static boolean isOnline(Context c)
    {
        ConnectivityManager cm =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean connected = false;
        for (NetworkInfo ni : netInfo)
        {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    connected = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    connected = true;
        }
        return connected;
    }
}
