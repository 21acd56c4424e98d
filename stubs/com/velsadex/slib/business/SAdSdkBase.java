/*
 * Stand-in for the base of the maker's ad SDK, a closed ad service that can't be had here.
 */
package com.velsadex.slib.business;

public abstract class SAdSdkBase {
}
