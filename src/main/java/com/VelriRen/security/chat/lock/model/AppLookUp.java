/*
 * Holds one app entry identified by package name. Equality matches another entry's package name or
 * a bare package-name string, while ordering sorts by appName, so lookups and sorted order use
 * different fields.
 */
package com.VelriRen.security.chat.lock.model;

public class AppLookUp implements Comparable {
    public String pkgName = "";
    public long verifiedTIme = 0;
    public boolean active = false;
    public String appName = "";

    public AppLookUp(long verifiedTIme, String pkgName) {
        this.verifiedTIme = verifiedTIme;
        this.pkgName = pkgName;
    }

    @Override
    public boolean equals(Object obj) {
        boolean sameSame = false;

        if (obj != null && obj instanceof AppLookUp) {
            sameSame = this.pkgName.equals(((AppLookUp) obj).pkgName);
        } else if (obj != null && obj instanceof String) {
            sameSame = this.pkgName.equals(obj);
        }

        return sameSame;
    }

    @Override
    public int compareTo(Object another) {
        // appName defaults to an empty string, so entries whose name was never set sort together
        // ahead of every named entry.
        return appName.compareTo(((AppLookUp) another).appName);
    }
}
