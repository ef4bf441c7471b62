/*
 * Sends HTTP requests to a fixed API base URL with signature and device headers, and passes each
 * JSON reply to the one ResponseCallback given at construction. Each of the three task classes
 * follows the same steps: its constructor stores the path, params and secret code. doInBackground
 * calls fetch, which sets headers, executes the request and keeps the raw text in responseBody.
 * onPostExecute then calls deliverResult on the main thread, which parses that text and calls the
 * callback. GET tasks build and close their own HttpClient per request, while both POST tasks
 * reuse the httpClient field built in the constructor.
 */
package com.jalralin.driver.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.RequestSigner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * requestObject and requestArray go through client. get, postForm and postEmpty run on the
 * AsyncTask thread pool and report to the callback with the action as the path. A failed request,
 * or one with no body, reaches the callback as a null body; a body that is not a JSON object is
 * dropped.
 */
public class ApiClient {

    /**
     * Receives every reply of an ApiClient; action is the request path for get, postForm and
     * postEmpty and an empty string for requestObject and requestArray, so callers of the latter
     * cannot tell replies apart by action.
     */
    public interface ResponseCallback {
        void onResponse(JSONObject responseBody, String action);
    }


    /**
     * Used only by requestObject and requestArray, which pass action to it as the whole URL,
     * without the base URL or any of the custom headers.
     */
    private com.loopj.android.http.AsyncHttpClient client;
    /**
     * Built once with 30-second timeouts and shared by every ApiPostFormTask and ApiPostEmptyTask
     * of this instance; ApiGetTask builds its own instead.
     */
    private cz.msebera.android.httpclient.impl.client.CloseableHttpClient httpClient;
    private String userAgent;
    private ResponseCallback callback;
    private Context context;

    public ApiClient(ResponseCallback callback, Context context) {
        client = new com.loopj.android.http.AsyncHttpClient();

        this.callback = callback;
        this.context = context;

        // 30000 ms, that is 30 seconds, each for connecting, for leasing a pooled connection and
        // for waiting between data packets.
        cz.msebera.android.httpclient.client.config.RequestConfig requestConfig = cz.msebera.android.httpclient.client.config.RequestConfig
                .custom()
                .setConnectTimeout(30000)
                .setConnectionRequestTimeout(30000)
                .setSocketTimeout(30000)
                .build();
        httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                .build();

        // Computed once per instance, e.g. driver/111 (android 9; Maker Model) for a device
        // reporting release 9, manufacturer Maker and model Model.
        userAgent = "driver/111 (android " + android.os.Build.VERSION.RELEASE + "; " +
                Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    /**
     * Delivers a JSON-object reply unchanged with an empty action; a failure with a text body
     * calls back with null.
     */
    public void requestObject(String action, RequestParams params) {
        client.get(action, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                callback.onResponse(response, "");
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String errorResponse, Throwable throwable) {
                callback.onResponse(null, "");
            }
        });
    }

    /**
     * Same GET as requestObject, but for replies whose top level is a JSON array.
     */
    public void requestArray(String action, RequestParams params) {
        client.get(action, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                // Only the first element is delivered. An empty array or a non-object first
                // element throws JSONException, and the callback gets a null body.
                try {
                    callback.onResponse(response.getJSONObject(0), "");
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResponse(null, "");
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String errorResponse, Throwable throwable) {
                callback.onResponse(null, "");
            }
        });
    }

    /**
     * Runs on the shared thread pool rather than AsyncTask's default serial executor, so several
     * requests can be in flight at once and replies may arrive in any order.
     */
    public void get(String action, RequestParams params, String secretCode) {
        new ApiGetTask(action, params, secretCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void postForm(String action, RequestParams params, String secretCode) {
        new ApiPostFormTask(action, params, secretCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void postEmpty(String action, RequestParams params, String secretCode) {
        new ApiPostEmptyTask(action, params, secretCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Raw AsyncTask subclass: the Object-typed overrides only cast and forward to fetch and
     * deliverResult. fetch always returns null, so the reply travels in the responseBody field
     * instead of the task result.
     */
    @SuppressWarnings("unchecked")
    private class ApiGetTask extends AsyncTask {

        String path;
        RequestParams params;
        /**
         * Holds the secret code, not a signature; fetch derives the signature header from it.
         */
        String signature;

        /**
         * Set in fetch on the worker thread and read in deliverResult afterwards on the main
         * thread; stays null if the request fails.
         */
        String responseBody;

        public ApiGetTask(String action, RequestParams params, String secretCode) {
            this.path = action;
            this.params = params;
            this.signature = secretCode;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // args is the empty Void[] passed by executeOnExecutor, so the cast succeeds.
            return fetch((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Void) result);
        }

        protected Void fetch(Void... voids) {
            // Params go in the query string after a question mark, e.g. path get_order_for_id with
            // one param order_id=7 gives the base URL followed by get_order_for_id?order_id=7.
            cz.msebera.android.httpclient.client.methods.HttpGet httpGet = new cz.msebera.android.httpclient.client.methods.HttpGet("https://api.example:8088/v3/api/" + path + "?" + params.toString());
            // The signed text is the encoded query string with %5C%2F rewritten to %2F%2F and
            // every colon to %3A, followed by the secret: a%5C%2Fb:c with secret s becomes
            // a%2F%2Fb%3Acs. A null secret skips the header.
            if (signature != null) {
                httpGet.setHeader("signature", RequestSigner.sign(params.toString()
                        .replaceAll("%5C%2F", "%2F%2F")
                        .replaceAll(":", "%3A") + signature));
            }
            httpGet.setHeader("worker-device", "android");
            try {
                // If reading the device ID throws, the request still goes out without a deviceid
                // header.
                httpGet.setHeader("deviceid", AppConstants.getDeviceId(context.getApplicationContext()));
            } catch (Exception e) {
            }
            // Language code of the device locale, such as en.
            httpGet.setHeader("lang", Locale.getDefault().getLanguage());
            httpGet.setHeader("User-Agent", userAgent);
            httpGet.setHeader("Connection", "Keep-Alive");

            // Only this path carries the version header.
            if (path.equals("get_order_for_id")) {
                httpGet.setHeader("version", "3.17.0");
            }

            // A fresh client per GET with the same 30-second timeouts as the field, so it can be
            // closed in finally without affecting the shared POST client.
            cz.msebera.android.httpclient.client.config.RequestConfig requestConfig = cz.msebera.android.httpclient.client.config.RequestConfig
                    .custom()
                    .setConnectTimeout(30000)
                    .setConnectionRequestTimeout(30000)
                    .setSocketTimeout(30000)
                    .build();
            cz.msebera.android.httpclient.impl.client.CloseableHttpClient httpClient = HttpClientBuilder.create()
                    .setDefaultRequestConfig(requestConfig)
                    .build();

            // Any failure leaves responseBody null, so deliverResult hands on a null body. On an
            // exception, the client is still closed.
            try {
                // A reply with no entity throws here and is caught below like any network error.
                InputStream contentStream = httpClient.execute(httpGet).getEntity().getContent();
                responseBody = readStream(contentStream);

                try {
                    Log.d("REQ_LISTENER", path + " # " + responseBody);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                contentStream.close();
                httpClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    httpClient.close();
                } catch (IOException e) {
                }
            }

            return null;
        }

        /**
         * Runs on the main thread once fetch has set responseBody or left it null; the path
         * doubles as the callback's action.
         */
        protected void deliverResult(Void aVoid) {
            super.onPostExecute(aVoid);

            // A non-JSON body is dropped without calling the callback.
            if (responseBody != null && responseBody.length() > 0){
                try {
                    // A top-level JSON array also fails here, since only an object is parsed.
                    callback.onResponse(new JSONObject(responseBody), path);
                } catch (JSONException e) {
                }
            } else {
                callback.onResponse(null, path);
            }
        }

        /**
         * Joins lines with no separator, so a body whose lines are {, "a":1 and } is read as
         * {"a":1}. An IOException keeps what was read so far, and bytes are decoded with the
         * platform default charset.
         */
        private String readStream(InputStream stream) {
            StringBuilder sb = null;
            try {
                sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                stream.close();
            } catch (IOException e) {
            }

            // sb is assigned before anything in the try can throw, so it is not null here.
            return sb.toString();
        }
    }

    /**
     * Like ApiGetTask, but sends params as a POST body to the base URL plus path, always adds a
     * signature, and reuses the shared httpClient, which it does not close.
     */
    @SuppressWarnings("unchecked")
    private class ApiPostFormTask extends AsyncTask {

        String path;
        RequestParams params;
        String signature;

        String responseBody;

        public ApiPostFormTask(String action, RequestParams params, String secretCode) {
            this.path = action;
            this.params = params;
            this.signature = secretCode;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return fetch((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Void) result);
        }

        protected Void fetch(Void... voids) {
            try {
                // No query string: the params travel only in the body set below.
                cz.msebera.android.httpclient.client.methods.HttpPost httpPost = new cz.msebera.android.httpclient.client.methods.HttpPost("https://api.example:8088/v3/api/" + path);
                // Signed the same way as a GET, over the url-encoded params text plus the secret,
                // even though the params are sent in the body.
                httpPost.setHeader("signature", RequestSigner.sign(params.toString()
                        .replaceAll("%5C%2F", "%2F%2F")
                        .replaceAll(":", "%3A") + signature));
                httpPost.setHeader("worker-device", "android");
                // As in GET, if the device id cannot be read, the header is left out.
                try {
                    httpPost.setHeader("deviceid", AppConstants.getDeviceId(context.getApplicationContext()));
                } catch (Exception e) {
                }
                httpPost.setHeader("lang", Locale.getDefault().getLanguage());
                httpPost.setHeader("User-Agent", userAgent);
                httpPost.setHeader("Connection", "Keep-Alive");
                // If building the body throws IOException, the request is still sent, with no
                // body.
                try {
                    // The handler only serves to build the form entity; it ignores all events
                    httpPost.setEntity(params.getEntity(new ResponseHandlerInterface() {
                        @Override
                        public void sendResponseMessage(cz.msebera.android.httpclient.HttpResponse response) throws IOException {}

                        @Override
                        public void sendStartMessage() {}

                        @Override
                        public void sendFinishMessage() {}

                        @Override
                        public void sendProgressMessage(long progress, long total) {}

                        @Override
                        public void sendCancelMessage() {}

                        @Override
                        public void sendFailureMessage(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] body, Throwable error) {}

                        @Override
                        public void sendSuccessMessage(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] body) {}

                        @Override
                        public void sendRetryMessage(int count) {}

                        @Override
                        public void setRequestURI(URI uri) {}

                        @Override
                        public URI getRequestURI() {
                            return null;
                        }

                        @Override
                        public void setRequestHeaders(cz.msebera.android.httpclient.Header[] headers) {}

                        @Override
                        public cz.msebera.android.httpclient.Header[] getRequestHeaders() {
                            return null;
                        }

                        @Override
                        public boolean getUseSynchronousMode() {
                            return false;
                        }

                        @Override
                        public void setUseSynchronousMode(boolean sync) {}

                        @Override
                        public boolean getUsePoolThread() {
                            return false;
                        }

                        @Override
                        public void setUsePoolThread(boolean pool) {}

                        @Override
                        public void onPreProcessResponse(ResponseHandlerInterface handler, cz.msebera.android.httpclient.HttpResponse response) {}

                        @Override
                        public void onPostProcessResponse(ResponseHandlerInterface handler, cz.msebera.android.httpclient.HttpResponse response) {}

                        @Override
                        public Object getTag() {
                            return null;
                        }

                        @Override
                        public void setTag(Object tag) {}
                    }));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // Uses the shared client, so POSTs from one ApiClient share its connection
                    // pool. A reply without an entity makes getEntity() null; the resulting
                    // exception is not an IOException and lands in the outer catch.
                    InputStream contentStream = httpClient.execute(httpPost).getEntity().getContent();
                    responseBody = readStream(contentStream);
                    Log.d("REQ_LISTENER", path + ": " + responseBody);

                    contentStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Same parsing as in ApiGetTask, except that for send_photos_to_review a body that is not
         * JSON is replaced by a fixed reply whose result is fail, so that caller always gets a
         * callback.
         */
        protected void deliverResult(Void aVoid) {
            super.onPostExecute(aVoid);

            if (responseBody != null && responseBody.length() > 0){
                try {
                    Log.d("ASYNC_POST", responseBody);
                    callback.onResponse(new JSONObject(responseBody), path);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (path.equals("send_photos_to_review")) {
                        try {
                            // The literal is valid JSON, so this inner catch is not expected to
                            // run.
                            callback.onResponse(new JSONObject("{\"code\":0,\"info\":\"OK\",\"result\":\"fail\"}"), path);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            } else {
                callback.onResponse(null, path);
            }
        }

        /**
         * Same as in ApiGetTask, but any exception, not just IOException, is caught and logged.
         */
        private String readStream(InputStream stream) {
            StringBuilder sb = null;
            try {
                sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                stream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return sb.toString();
        }
    }

    /**
     * Like ApiPostFormTask, but the signature does not depend on params, and non-JSON replies are
     * dropped for every path.
     */
    @SuppressWarnings("unchecked")
    private class ApiPostEmptyTask extends AsyncTask {

        String path;
        RequestParams params;
        String signature;

        String responseBody;

        public ApiPostEmptyTask(String path, RequestParams params, String secretCode) {
            this.path = path;
            this.params = params;
            this.signature = secretCode;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return fetch((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Void) result);
        }

        protected Void fetch(Void... voids) {
            try {
                // An empty map whose String.valueOf is {}; the signed text is therefore {} plus
                // the secret, e.g. {}s for secret s, whatever params hold.
                LinkedHashMap linkedHashMap = new LinkedHashMap();

                cz.msebera.android.httpclient.client.methods.HttpPost httpPost = new cz.msebera.android.httpclient.client.methods.HttpPost("https://api.example:8088/v3/api/" + path);
                // The request URL has no query string, as in postForm.
                httpPost.setHeader("signature", RequestSigner.sign(String.valueOf(linkedHashMap) + signature));
                httpPost.setHeader("worker-device", "android");
                try {
                    httpPost.setHeader("deviceid", AppConstants.getDeviceId(context.getApplicationContext()));
                } catch (Exception e) {
                }
                httpPost.setHeader("lang", Locale.getDefault().getLanguage());
                httpPost.setHeader("User-Agent", userAgent);
                httpPost.setHeader("Connection", "Keep-Alive");
                // Unlike postForm, any exception from building the body is caught here, and the
                // request is still sent.
                try {
                    // The handler only serves to build the form entity; it ignores all events
                    httpPost.setEntity(params.getEntity(new ResponseHandlerInterface() {
                        @Override
                        public void sendResponseMessage(cz.msebera.android.httpclient.HttpResponse response) throws IOException {}

                        @Override
                        public void sendStartMessage() {}

                        @Override
                        public void sendFinishMessage() {}

                        @Override
                        public void sendProgressMessage(long progress, long total) {}

                        @Override
                        public void sendCancelMessage() {}

                        @Override
                        public void sendFailureMessage(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] body, Throwable error) {}

                        @Override
                        public void sendSuccessMessage(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] body) {}

                        @Override
                        public void sendRetryMessage(int count) {}

                        @Override
                        public void setRequestURI(URI uri) {}

                        @Override
                        public URI getRequestURI() {
                            return null;
                        }

                        @Override
                        public void setRequestHeaders(cz.msebera.android.httpclient.Header[] headers) {}

                        @Override
                        public cz.msebera.android.httpclient.Header[] getRequestHeaders() {
                            return null;
                        }

                        @Override
                        public boolean getUseSynchronousMode() {
                            return false;
                        }

                        @Override
                        public void setUseSynchronousMode(boolean sync) {}

                        @Override
                        public boolean getUsePoolThread() {
                            return false;
                        }

                        @Override
                        public void setUsePoolThread(boolean pool) {}

                        @Override
                        public void onPreProcessResponse(ResponseHandlerInterface handler, cz.msebera.android.httpclient.HttpResponse response) {}

                        @Override
                        public void onPostProcessResponse(ResponseHandlerInterface handler, cz.msebera.android.httpclient.HttpResponse response) {}

                        @Override
                        public Object getTag() {
                            return null;
                        }

                        @Override
                        public void setTag(Object tag) {}
                    }));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Shared client again; a reply without an entity throws an exception other
                    // than IOException, which the outer catch handles, leaving responseBody null.
                    InputStream contentStream = httpClient.execute(httpPost).getEntity().getContent();
                    responseBody = readStream(contentStream);
                    Log.d("REQ_LISTENER", path + ": " + responseBody);

                    contentStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Parses as the other tasks do; a body that is not a JSON object is logged and reaches no
         * callback.
         */
        protected void deliverResult(Void aVoid) {
            super.onPostExecute(aVoid);

            if (responseBody != null && responseBody.length() > 0){
                try {
                    Log.d("ASYNC_POST", responseBody);
                    callback.onResponse(new JSONObject(responseBody), path);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                callback.onResponse(null, path);
            }
        }

        /**
         * Same line-joining read as in the other tasks, with any exception caught and logged.
         */
        private String readStream(InputStream stream) {
            StringBuilder sb = null;
            try {
                sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                stream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return sb.toString();
        }
    }
}
