/*
 * Mutable holder with public fields for one intruder record; only Password starts out null.
 */
package com.VelriRen.security.chat.lock.model;

public class Intruder {

    public String Path = "";
    public int Id = 0;
    public String Time = "";
    public boolean IsSeen = false;
    public String Password;
}
