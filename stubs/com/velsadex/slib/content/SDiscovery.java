/*
 * Stand-in for the maker's discovery content service, a server that can't be had here:
 * discovery is not supported and has nothing new.
 */
package com.velsadex.slib.content;

import android.content.Context;

public class SDiscovery {
    public interface OnCheckListener {
        void onChecked(int count);
    }

    public boolean support() {
        return false;
    }

    public void check(Context context, OnCheckListener listener) {
        listener.onChecked(0);
    }
}
