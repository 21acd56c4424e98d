/*
 * Stand-in for the maker's stats service behind the red dots, a server that can't be had here:
 * it never has anything new.
 */
package com.velsadex.slib.content;

import android.content.Context;

public class SStats {
    public static boolean hasNew(Context context, int typeMask) {
        return false;
    }
}
