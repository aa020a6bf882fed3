/*
 * Builds a view holder from a layout resource by looking up six fixed ids in the inflated tree.
 */
package com.minovex.adsdk.mediation.admob;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Inflates a native banner template (an ad_admob_native_banner_template* layout) into a
 * NativeBannerViewHolder.
 */
public class ViewGenerator {

    public static NativeBannerViewHolder generateNativeBannerVH(Context context, int layoutResId) {
        // Inflated with no parent, so nothing is attached and the root's XML layout params are not
        // applied.
        View root = LayoutInflater.from(context).inflate(layoutResId, null);
        NativeBannerViewHolder holder = new NativeBannerViewHolder();
        // Each id is searched from the root, and a layout lacking one yields null for that field.
        holder.mNativeAdView = root.findViewById(R.id.adNativeView);
        holder.mMediaView = root.findViewById(R.id.adMediaView);
        holder.mIconImg = root.findViewById(R.id.adIconImg);
        holder.mTitleTv = root.findViewById(R.id.adTitleTv);
        holder.mDescTv = root.findViewById(R.id.adDescTv);
        holder.mActionBtn = root.findViewById(R.id.adBtn);
        return holder;
    }
}
