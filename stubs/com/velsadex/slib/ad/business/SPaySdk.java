/*
 * Stand-in for the maker's billing SDK, a closed billing service that can't be had here: nothing
 * is ever paid.
 */
package com.velsadex.slib.ad.business;

import com.velsadex.slib.business.SPaySdkBase;

public class SPaySdk extends SPaySdkBase {
}
