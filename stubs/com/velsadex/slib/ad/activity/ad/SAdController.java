/*
 * Stand-in for the maker's ad controller, a closed ad service that can't be had here: no ad is
 * shown.
 */
package com.velsadex.slib.ad.activity.ad;

public class SAdController {
}
