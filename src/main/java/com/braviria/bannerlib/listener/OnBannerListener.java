package com.braviria.bannerlib.listener;

public interface OnBannerListener {
    /** position is the index of the clicked entry in the banner's list. */
    void OnBannerClick(int position);
}
