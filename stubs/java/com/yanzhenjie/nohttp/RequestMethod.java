// Stand-in for NoHttp's RequestMethod (the library is not served here): the methods the app uses.
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    GET, POST, PATCH
}
