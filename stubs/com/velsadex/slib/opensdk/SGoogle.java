/*
 * Stand-in for the maker's Google sign-in layer, a closed sign-in service that can't be had here:
 * sign-in is never available.
 */
package com.velsadex.slib.opensdk;

public class SGoogle {
    public static void disableSignIn() {
    }
}
