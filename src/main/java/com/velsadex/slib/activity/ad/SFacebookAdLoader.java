package com.velsadex.slib.activity.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.a_2;
import com.facebook.ads.c;
import com.facebook.ads.d;
import com.velsadex.slib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests one native ad per sendRequest call and lays it out from slib_item_fb_ad_content.
 */
class SFacebookAdLoader extends SAdLoaderBase {
    private static final String TAG = "SFacebookAdLoader";
    private static final boolean DEBUG = false;

    SFacebookAdLoader(String unitId) {
        super(unitId);
    }

    @Override
    ViewGroup populateContentAdView(Object nad, ViewGroup layContainer) {
        // Returns null only for a null container. With a null ad, the unfilled inflated view is
        // still returned.
        if (layContainer == null) return null;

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

            // Each text is set only when both its view and its asset exist.
            if (headlineView != null && nativeAd.e() != null)
                headlineView.setText(nativeAd.e());

            if (nativeAdSocialContextView != null && nativeAd.h() != null)
                nativeAdSocialContextView.setText(nativeAd.h());

            if (nativeAdBodyView != null && nativeAd.f() != null)
                nativeAdBodyView.setText(nativeAd.f());

            if (nativeAdCallToAction != null && nativeAd.g() != null)
                nativeAdCallToAction.setText(nativeAd.g());

            NativeAd.a_2 adCover = nativeAd.c();
            if (adCover != null) {
                NativeAd.a(adCover, imageView);
            }

            if (nativeAdMedia != null) {
                nativeAdMedia.setNativeAd(nativeAd);
            }

            // Only the headline and the call-to-action are tappable. Registration uses the
            // container passed in, not the inflated view.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(headlineView);
            clickableViews.add(nativeAdCallToAction);
            nativeAd.a(layContainer, clickableViews);
        }

        return layNativeAdView;
    }

    @Override
    void release() {

    }

    @Override
    void sendRequest(Context context) {
        final NativeAd nativeAd = new NativeAd(context, unitId);
        // Load results, errors and clicks are forwarded to the base class. Impressions are not.
        nativeAd.a(new d() {
            @Override
            public void onAdLoaded(a_2 ad) {
                loadSucceeded(ad);
            }

            @Override
            public void onError(a_2 ad, c adError) {
                loadFailed(adError.a());
            }

            @Override
            public void onAdClicked(a_2 ad) {
                adClicked();
            }

            @Override
            public void onLoggingImpression(a_2 ad) {
            }
        });

        nativeAd.b();
    }

}
