package com.synelix.commonlib;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the process. When the system property "commonlib.server" is set
 * (for example "http://127.0.0.1:8080"), it takes the place of the backend's origin in every
 * request's url; unset, requests go out as written.
 */
public class MySingleton {
    private static final String BACKEND_ORIGIN = "https://api.service.example";
    private static MySingleton instance;
    private final RequestQueue requestQueue;

    private MySingleton(Context context) {
        final String server = System.getProperty("commonlib.server");
        HurlStack stack = new HurlStack(server == null ? null : new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return originalUrl.startsWith(BACKEND_ORIGIN)
                        ? server + originalUrl.substring(BACKEND_ORIGIN.length()) : originalUrl;
            }
        });
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), stack);
    }

    public static synchronized MySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new MySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
