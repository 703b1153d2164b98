/*
 * Stand-in for the Tapjoy callback interface that receives a featured app ad.
 */
package com.tapjoy;

public interface TapjoyFeaturedAppNotifier {
    void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject);

    void getFeaturedAppResponseFailed(String error);
}
