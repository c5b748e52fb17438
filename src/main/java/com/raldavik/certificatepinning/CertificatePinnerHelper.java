/*
 * Builds an OkHttp client whose connections to example.com fail unless the server's certificate
 * chain holds a public key matching the pin read from the pin string resource.
 */
package com.raldavik.certificatepinning;

import android.content.Context;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

/**
 * builds the http client that pins example.com's public key
 */
public class CertificatePinnerHelper {

    Context context;

    public CertificatePinnerHelper(Context context) {
        this.context = context;
    }

    public OkHttpClient getClient() {
        // Each call builds a new client and rereads the pin, so a changed resource takes effect on
        // the next call.
        return new OkHttpClient.Builder().certificatePinner(new CertificatePinner.Builder()
                .add("example.com", context.getString(R.string.pin)).build()).build();
    }
}
