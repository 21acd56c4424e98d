/*
 * Stand-in for the maker's ad SDK, a closed ad service that can't be had here: no ad is shown.
 */
package com.velsadex.slib.ad.business;

import com.velsadex.slib.business.SAdSdkBase;

public class SAdSdk extends SAdSdkBase {
}
