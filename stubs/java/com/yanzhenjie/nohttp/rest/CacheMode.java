// Stand-in for NoHttp's CacheMode. Only REQUEST_NETWORK_FAILED_READ_CACHE uses a cache here (see RequestQueue);
// the others always ask the network.
package com.yanzhenjie.nohttp.rest;

public enum CacheMode {
    DEFAULT, REQUEST_NETWORK_FAILED_READ_CACHE, ONLY_REQUEST_NETWORK, NONE_CACHE_REQUEST_NETWORK
}
