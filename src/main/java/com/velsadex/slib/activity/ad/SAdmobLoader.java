/*
 * Requests one native content ad for a unit id and fills it into a content-ad layout inflated from
 * resources. sendRequest builds an AdLoader. A content-ad result goes to loadSucceeded, a load
 * failure goes to loadFailed with the error code, and an opened ad goes to adClicked.
 * populateContentAdView casts the ad object to NativeContentAd and binds its headline, body, call
 * to action, advertiser, first image and logo to the views found in the layout. An image wider
 * than the screen is first rendered to a bitmap and scaled down to the screen width.
 */
package com.velsadex.slib.activity.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.velsadex.slib.R;
import com.velsadex.slib.utils.SProbability;

import java.util.List;

class SAdmobLoader extends SAdLoaderBase {
    private static final String TAG = "SAdmobLoader";
    private static final boolean DEBUG = false;

    private static final int PROBABILITY_INSTALL_AD = 0;

    SAdmobLoader(String unitId) {
        super(unitId);
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap. A drawable without a
     * positive intrinsic width and height, such as one that reports -1, gives null.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or the drawable would draw at whatever bounds it
        // already had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @SuppressWarnings("deprecation")
    private static Point screenWidthAndHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point outSize = new Point();
        display.getSize(outSize);

        return outSize;
    }

    @Override
    ViewGroup populateContentAdView(Object nad, ViewGroup layContainer) {
        // With no container, there is no context to inflate with, so nothing is built.
        if (layContainer == null) return null;

        NativeContentAdView nativeContentAdView = (NativeContentAdView)NativeContentAdView.inflate(layContainer.getContext(),
                R.layout.slib_item_admob_ad_content, null);

        // nad must be a NativeContentAd or null. Any other type throws ClassCastException at this
        // cast.
        final NativeContentAd nativeContentAd = (NativeContentAd)nad;

        if (nativeContentAdView != null && nativeContentAd != null) {
            TextView headlineView = nativeContentAdView.findViewById(R.id.slib_aad_tv_content_ad_headline);
            ImageView imageView = nativeContentAdView.findViewById(R.id.slib_aad_iv_content_ad_image);
            TextView bodyView = nativeContentAdView.findViewById(R.id.slib_aad_tv_content_ad_body);
            TextView ctaView = nativeContentAdView.findViewById(R.id.slib_aad_tv_content_ad_action);
            ImageView logoView = nativeContentAdView.findViewById(R.id.slib_aad_iv_content_ad_logo);
            TextView advertiserView = nativeContentAdView.findViewById(R.id.slib_aad_tv_content_ad_advertiser);

            // Each view is registered with the ad view only if it exists in the layout. The text
            // is then set only where both the view and the ad field are present.
            if (headlineView != null) nativeContentAdView.setHeadlineView(headlineView);
            if (imageView != null) nativeContentAdView.setImageView(imageView);
            if (bodyView != null) nativeContentAdView.setBodyView(bodyView);
            if (ctaView != null) nativeContentAdView.setCallToActionView(ctaView);
            if (logoView != null) nativeContentAdView.setLogoView(logoView);
            if (advertiserView != null) nativeContentAdView.setAdvertiserView(advertiserView);

            if (nativeContentAdView.getHeadlineView() != null && nativeContentAd.getHeadline() != null)
                ((TextView) nativeContentAdView.getHeadlineView()).setText(nativeContentAd.getHeadline());

            if (nativeContentAdView.getBodyView() != null && nativeContentAd.getBody() != null)
                ((TextView) nativeContentAdView.getBodyView()).setText(nativeContentAd.getBody());

            if (nativeContentAdView.getCallToActionView() != null && nativeContentAd.getCallToAction() != null)
                ((TextView) nativeContentAdView.getCallToActionView()).setText(nativeContentAd.getCallToAction());

            if (nativeContentAdView.getAdvertiserView() != null && nativeContentAd.getAdvertiser() != null)
                ((TextView) nativeContentAdView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

            // Only the first image is used. Any exception while scaling falls back to showing its
            // original drawable.
            List<NativeAd.Image> images = nativeContentAd.getImages();
            if (images != null) {
                try {
                    if (images.size() > 0) {
                        Drawable drawImage = images.get(0).getDrawable();

                        Point point = screenWidthAndHeight(layContainer.getContext());

                        if (drawImage != null && point != null) {
                            int width = drawImage.getIntrinsicWidth();
                            int height = drawImage.getIntrinsicHeight();
                            // Scale images wider than the screen down to the screen width
                            if (width > 0 && height > 0 && width > point.x) {
                                Bitmap bitmap = drawableToBitmap(drawImage);
                                // drawableToBitmap returns null for a drawable without a size. In
                                // that case the image view is left empty.
                                if (bitmap != null) {
                                    float scale = (float)point.x / width;
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(width * scale), (int)(height * scale), false);
                                    if (nativeContentAdView.getImageView() != null) {
                                        ((ImageView)nativeContentAdView.getImageView()).setImageBitmap(bitmap);
                                    }
                                }
                            } else {
                                if (nativeContentAdView.getImageView() != null && images.size() > 0)
                                    ((ImageView) nativeContentAdView.getImageView()).setImageDrawable(images.get(0).getDrawable());
                            }
                        } else {
                            if (nativeContentAdView.getImageView() != null && images.size() > 0)
                                ((ImageView) nativeContentAdView.getImageView()).setImageDrawable(images.get(0).getDrawable());
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "populateContentAdView: resized ad image.");
                    if (nativeContentAdView.getImageView() != null && images.size() > 0)
                        ((ImageView) nativeContentAdView.getImageView()).setImageDrawable(images.get(0).getDrawable());
                }
            }

            NativeAd.Image logoImages = nativeContentAd.getLogo();
            // A missing logo makes the logo view INVISIBLE instead of GONE, so it still takes up
            // its space in the layout.
            if (logoImages == null && nativeContentAdView.getLogoView() != null) {
                nativeContentAdView.getLogoView().setVisibility(View.INVISIBLE);
            } else if (logoImages != null && nativeContentAdView.getLogoView() != null) {
                ((ImageView) nativeContentAdView.getLogoView()).setImageDrawable(logoImages.getDrawable());
                nativeContentAdView.getLogoView().setVisibility(View.VISIBLE);
            }

            // Attaching the ad comes after all asset views are registered and filled, so the ad
            // view is complete when the ad is bound.
            nativeContentAdView.setNativeAd(nativeContentAd);
        }

        return nativeContentAdView;
    }

    @Override
    void release() {

    }

    @Override
    void sendRequest(Context context) {
        // A null context or an empty unit id returns without a request, so none of the callbacks
        // will run.
        if (context == null || unitId.isEmpty()) return;

        AdLoader.Builder builder = new AdLoader.Builder(context, unitId);

        // The branch is chosen through SProbability.hit with PROBABILITY_INSTALL_AD. Only the
        // content-ad branch passes its result to loadSucceeded.
        if (SProbability.hit(PROBABILITY_INSTALL_AD)) {
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                }
            });
        } else {
            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                    loadSucceeded(nativeContentAd);
                }
            });
        }

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // The load failure is reported to the base class with the SDK error code.
                loadFailed(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // An opened ad is treated as a click and reported through adClicked.
                adClicked();
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
