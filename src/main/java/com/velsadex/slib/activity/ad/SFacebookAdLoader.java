/*
 * Loads one Facebook Audience Network native ad and builds its view from a layout resource.
 * sendRequest creates a NativeAd for the unit id, and its listener sends a loaded ad to
 * loadSucceeded, an error code to loadFailed and a click to adClicked. populateContentAdView
 * expects that NativeAd as its nad argument. It fills the title, social context, body and call to
 * action, shows the cover image and media, and registers the container for interaction.
 */
package com.velsadex.slib.activity.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.velsadex.slib.R;

import java.util.ArrayList;
import java.util.List;

class SFacebookAdLoader extends SAdLoaderBase {
    private static final String TAG = "SFacebookAdLoader";
    private static final boolean DEBUG = false;

    SFacebookAdLoader(String unitId) {
        super(unitId);
    }

    @Override
    ViewGroup populateContentAdView(Object nad, ViewGroup layContainer) {
        if (layContainer == null) return null;

        // nad must be a Facebook NativeAd or null. Any other type throws ClassCastException at
        // this cast.
        final NativeAd nativeAd = (NativeAd)nad;

        RelativeLayout layNativeAdView = (RelativeLayout)View.inflate(layContainer.getContext(),
                R.layout.slib_item_fb_ad_content, null);

        if (nativeAd != null && layNativeAdView != null) {
            ImageView imageView = layNativeAdView.findViewById(R.id.slib_fad_iv_content_ad_image);
            TextView headlineView = layNativeAdView.findViewById(R.id.slib_fad_tv_content_ad_headline);
            MediaView nativeAdMedia = layNativeAdView.findViewById(R.id.slib_fad_mv_ad_ad_media);
            TextView nativeAdSocialContextView = layNativeAdView.findViewById(R.id.slib_fad_tv_ad_social_context);
            TextView nativeAdBodyView = layNativeAdView.findViewById(R.id.slib_fad_tv_content_ad_body);
            TextView nativeAdCallToAction = layNativeAdView.findViewById(R.id.slib_fad_tv_content_call_to_action);

            // Each text is set only when both its view and the ad's value are present. Otherwise
            // the layout's own text stays.
            if (headlineView != null && nativeAd.getAdTitle() != null)
                headlineView.setText(nativeAd.getAdTitle());

            if (nativeAdSocialContextView != null && nativeAd.getAdSocialContext() != null)
                nativeAdSocialContextView.setText(nativeAd.getAdSocialContext());

            if (nativeAdBodyView != null && nativeAd.getAdBody() != null)
                nativeAdBodyView.setText(nativeAd.getAdBody());

            if (nativeAdCallToAction != null && nativeAd.getAdCallToAction() != null)
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

            NativeAd.Image adCover = nativeAd.getAdCoverImage();
            if (adCover != null) {
                // The cover image is downloaded and shown through the SDK helper, and only when
                // the ad has one.
                NativeAd.downloadAndDisplayImage(adCover, imageView);
            }

            if (nativeAdMedia != null) {
                nativeAdMedia.setNativeAd(nativeAd);
            }

            // Only the headline and the call-to-action views are passed as clickable. They are
            // registered against layContainer, not the inflated view.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(headlineView);
            clickableViews.add(nativeAdCallToAction);
            nativeAd.registerViewForInteraction(layContainer, clickableViews);
        }

        return layNativeAdView;
    }

    @Override
    void release() {

    }

    @Override
    void sendRequest(Context context) {
        // A new NativeAd is built on each request. The instance reaches the rest of the class only
        // through the callbacks.
        final NativeAd nativeAd = new NativeAd(context, unitId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // The loaded Ad object is what populateContentAdView later receives and casts back
                // to NativeAd.
                loadSucceeded(ad);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Only the numeric error code is passed on. The rest of the AdError is dropped.
                loadFailed(adError.getErrorCode());
            }

            @Override
            public void onAdClicked(Ad ad) {
                adClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        nativeAd.loadAd();
    }

}
