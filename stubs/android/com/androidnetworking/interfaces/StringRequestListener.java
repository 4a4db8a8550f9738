/*
 * Stand-in for the Fast Android Networking library's listener (see AndroidNetworking); both
 * methods are called on the main thread.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError anError);
}
