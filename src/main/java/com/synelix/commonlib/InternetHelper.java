package com.synelix.commonlib;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Each nested task sends one Volley JSON request through the shared queue. Responses go to the
 * delegate, while errors are only logged and never reach it.
 */
public class InternetHelper {
    public static class Register {
        public interface AsyncResponse {
            void processCallBack(JSONObject result);
        }

        /**
         * The delegate is public and read when the response arrives, so replacing it before then
         * redirects the result.
         */
        public AsyncResponse delegate = null;
        private final String systemUrl = "https://api.service.example/prod/client/register";

        public Register(AsyncResponse result) {
            delegate = result;
        }

        public void execute(Context context, JSONObject client) {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.POST, systemUrl, client, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // With no delegate the response is dropped and only a log line is
                            // written.
                            if (delegate != null) {
                                delegate.processCallBack(response);
                            } else {
                                Log.e("CommonLib", "Register: null JSON response.");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("TAG", error.getMessage(), error);
                        }
                    });

            // The application context is used, so the shared queue keeps no reference to a
            // short-lived activity or service.
            MySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
        }
    }

    public static class GetIAAWithIdTask {
        public interface AsyncResponse {
            void processIaa(JSONObject result);
        }

        public AsyncResponse delegate = null;
        private final String systemUrl = "https://api.service.example/prod/client/getiaa/";

        public GetIAAWithIdTask(AsyncResponse result) {
            delegate = result;
        }

        /**
         * The id goes into the path, and the device id and package name go into the query string
         * as they are. For example, id 7 gives ".../getiaa/7?uuid=<ANDROID_ID>&appId=<package>".
         */
        public void execute(Context context, int id) {
            String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String appId = context.getPackageName();
            // No request body is given, so Volley sends this as a GET.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (systemUrl + id + "?uuid="+ uuid + "&appId=" + appId, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // With no delegate the result is only logged.
                            if (delegate != null) {
                                delegate.processIaa(response);
                            } else {
                                Log.e("CommonLib", "GetIAAWithIdTask: null JSON response.");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("TAG", error.getMessage(), error);
                        }
                    });
            MySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
        }
    }

    public static class GetIaaInfoTask {
        public interface AsyncResponse {
            void processIaaInfo(JSONObject result);
        }

        public AsyncResponse delegate = null;
        /**
         * This is the same path as GetIAAWithIdTask but without the trailing id. It is sent as a
         * POST with the given JSON body.
         */
        private final String systemUrl = "https://api.service.example/prod/client/getiaa";

        public GetIaaInfoTask(AsyncResponse result) {
            delegate = result;
        }

        public void execute(Context context, JSONObject app) {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.POST, systemUrl, app, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (delegate != null) {
                                delegate.processIaaInfo(response);
                            } else {
                                Log.e("CommonLib", "GetIaaInfoTask: null JSON response.");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("TAG", error.getMessage(), error);
                        }
                    });
            MySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
        }
    }

    public static class GetConfig {
        public interface AsyncResponse {
            void processConfig(JSONObject result);
        }

        public AsyncResponse delegate = null;
        /**
         * The config request is a POST, and the caller's JSON object is the request body.
         */
        private final String systemUrl = "https://api.service.example/prod/client/getconfig";

        public GetConfig(AsyncResponse result) {
            delegate = result;
        }

        public void execute(Context context, JSONObject params) {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.POST, systemUrl, params, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (delegate != null) {
                                delegate.processConfig(response);
                            } else {
                                Log.e("CommonLib", "GetConfig: null JSON response.");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("TAG", error.getMessage(), error);
                        }
                    });
            MySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
        }
    }

    /**
     * Fire-and-forget upload: no delegate exists, the response body is ignored and failures are
     * only logged.
     */
    public static class ActionLog {
        private final String systemUrl = "https://api.service.example/prod/iaastatistics/actionlog";


        public ActionLog() {
        }

        public void execute(Context context, JSONObject actionLog) {
            // The empty listener still has to be supplied, because the response is simply
            // discarded.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.POST, systemUrl, actionLog, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("TAG", error.getMessage(), error);
                        }
                    });
            MySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
        }
    }

    public static class UrlClickTask {
        private final String HTTP_HEADER_NAME = "User-Agent";
        private final String HTTP_HEADER_VALUE = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/7046A194A";
        private final String APP_DOWNLOAD_URL;

        public UrlClickTask(String APP_DOWNLOAD_URL) {
            this.APP_DOWNLOAD_URL = APP_DOWNLOAD_URL;
        }

        /**
         * No listeners are passed, so both the response and any error are discarded. The request
         * only causes the URL to be fetched.
         */
        public void execute(Context context) {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    APP_DOWNLOAD_URL, null, null);

            MySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
        }
    }
}
