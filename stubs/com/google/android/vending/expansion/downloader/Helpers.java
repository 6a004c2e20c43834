// Stand-in for the Google Play expansion downloader library: formats progress as "x.xxMB / y.yyMB".
package com.google.android.vending.expansion.downloader;

import java.util.Locale;

public class Helpers {
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB",
                overallProgress / 1024.0 / 1024.0, overallTotal / 1024.0 / 1024.0);
    }
}
