// Stand-in for the headline ticker library: the listener of TextBannerView, under the name the
// caller uses.
package com.superluo.textbannerlibrary;

public interface a_2 {
    // A click on the line now shown.
    void a(String data, int position);

    // The line at position has just come into view.
    void a(int position);
}
