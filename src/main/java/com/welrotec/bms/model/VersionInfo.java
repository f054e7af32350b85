/*
 * Plain holder for version data: a code, a name, an upgrade flag that defaults to 1, and a URL.
 */
package com.welrotec.bms.model;

public class VersionInfo {
    public int versionCode = 0;
    public String versionName = "";
    public int upgrade = 1;
    public String versionUrl = "";
}
