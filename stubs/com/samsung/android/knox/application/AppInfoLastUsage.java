// Stand-in for the Knox SDK's AppInfoLastUsage: how often one package was launched in a month.
package com.samsung.android.knox.application;

public class AppInfoLastUsage {
    public String packageName;
    public int launchCountPerMonth;
}
