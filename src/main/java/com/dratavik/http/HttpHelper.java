/*
 * Sends HTTP GET and POST requests through AsyncHttpClient, building a new client for each call
 * and passing results to the caller's response handler. checkDelay measures round-trip time to a
 * host by running the system ping command.
 */
package com.dratavik.http;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class HttpHelper {
    public static final int DEFAULT_TIME_OUT = 20 * 1000; // milliseconds
    public static final String TAG = "HttpHelper";

    public static AsyncHttpClient getAsyncHttpClient() {
        // A new client is built for every request. It uses ports 80 and 443, the default certificate
        // checks, up to 3 retries and a 20-second timeout.
        AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
        httpClient.setMaxRetriesAndTimeout(3, DEFAULT_TIME_OUT);
        return httpClient;
    }

    public static void doPostRequest(String url, RequestParams urlParams, ResponseHandlerInterface responseHandler) {
        getAsyncHttpClient().post(formatUrl(url), urlParams, responseHandler);
    }

    public static void doPostRequest(String url, ResponseHandlerInterface responseHandler) {
        Log.i(TAG, "doPostRequest : " + url);
        try {
            getAsyncHttpClient().post(formatUrl(url), responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
            responseHandler.sendFailureMessage(0, null, null, e);
        }
    }

    public static void doGetRequest(String url, RequestParams urlParams, ResponseHandlerInterface responseHandler) {
        Log.i(TAG, "doPostRequest : " + url);
        try {
            getAsyncHttpClient().get(formatUrl(url), urlParams, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
            responseHandler.sendFailureMessage(0, null, null, e);
        }
    }

    public static void doGetRequest(String url, ResponseHandlerInterface responseHandler) {
        getAsyncHttpClient().get(formatUrl(url), responseHandler);
    }

    public static String formatUrl(String url) {
        // Only spaces are escaped, so "a b" becomes "a%20b".
        return url.replace(" ", "%20");
    }

    public static int checkDelay(String ip) {
        Runtime run = Runtime.getRuntime();
        Process proc = null;
        try {
            String str;
            String delay;
            // host passed as a single argument so it cannot add extra ping options
            proc = run.exec(new String[]{"ping", "-c", "4", "-w", "5", ip});
            // waitFor blocks the calling thread until ping exits, which the -w 5 deadline bounds
            // to about five seconds.
            proc.waitFor();
            BufferedReader buf = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            while ((str = buf.readLine()) != null) {
                if (str.contains("avg")) {
                    // take the integer part of the average from the "min/avg/max" summary line
                    int i = str.indexOf("/", 20);
                    int j = str.indexOf(".", i);
                    delay = str.substring(i + 1, j);
                    return Integer.valueOf(delay);
                }
            }
            // 0 is returned when no line contains "avg", and also when running or parsing fails.
            return 0;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The ping process is destroyed on every exit path, including the early return.
            if (proc != null) proc.destroy();
        }

        return 0;
    }
}
