// Stand-in for Facebook Audience Network (not available here): every ad passes itself as the Ad.
package com.facebook.ads;

public interface Ad {
}
