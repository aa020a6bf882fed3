/*
 * Plain package-private fields filled by ViewGenerator.generateNativeBannerVH; a view missing from
 * the inflated layout leaves its field null.
 */
package com.minovex.adsdk.mediation.admob;

import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * The views of one inflated native banner template. AdmobAdapter binds a NativeAd to them and adds
 * mNativeAdView to the container.
 */
public class NativeBannerViewHolder {
    NativeAdView mNativeAdView;
    MediaView mMediaView;
    ImageView mIconImg;
    TextView mTitleTv;
    TextView mDescTv;
    TextView mActionBtn;
}
