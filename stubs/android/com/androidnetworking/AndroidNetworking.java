/*
 * Stand-in for the Fast Android Networking library (package com.androidnetworking), which no
 * registry here serves: only the members this app calls, written for this project. Requests are
 * real HTTP GETs made off the main thread; their listeners run on the main thread.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }
}
