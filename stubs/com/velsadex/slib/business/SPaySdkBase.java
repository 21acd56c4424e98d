/*
 * Stand-in for the base of the maker's billing SDK, a closed billing service that can't be had
 * here: nothing is ever paid.
 */
package com.velsadex.slib.business;

public abstract class SPaySdkBase {
}
