// Stand-in for the Unity Ads SDK (not available here): the banner type, which the adapter only
// recognises to destroy it; it never creates one.
package com.unity3d.services.banners;

public class BannerView {
    /**
     * Empty here; the SDK's destroy releases the banner.
     */
    public void destroy() {
    }
}
