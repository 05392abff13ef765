// Stand-in for Banner 1.4's BannerConfig: the indicator gravity the app names (same value as the library).
package com.youth.banner;

public class BannerConfig {
    public static final int CENTER = 6;
}
