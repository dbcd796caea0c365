/*
 * Runs one HTTP request in the background and hands the reply text to a ResponseCallback on the
 * main thread. doInBackground converts its execute arguments to strings and passes them to
 * executeRequest. That method sends the form parameters to the first URL and reads the whole reply
 * body. onPostExecute then passes that text to deliverResult, which closes any progress dialog and
 * calls the callback only when a reply arrived. The public constructor opens a progress dialog
 * that the user cannot dismiss, so it must run on the UI thread; the silent constructor opens
 * none.
 */
package com.nordetro.Common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.nordetro.App;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;

public class ServiceRequestTask extends AsyncTask {
    private ResponseCallback<String> callback;
    private ArrayList<NameValuePair> params;
    private Context context;
    private String method;

    ProgressDialog progressDialog;

    public ServiceRequestTask(ResponseCallback<String> callback, ArrayList<NameValuePair> params, Context context) {
        this.callback = callback;
        this.params = params;


        this.context = context;
        method = "POST";


        // The dialog is shown as soon as the task is built, even before execute, and is closed
        // only in deliverResult.
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setTitle("");
        progressDialog.setMessage(App.getLabel("please_wait"));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    // Silent variant for ApiRefreshTask: no progress dialog.
    protected ServiceRequestTask(ResponseCallback<String> callback, ArrayList<NameValuePair> params) {
        this.callback = callback;
        this.params = params;
        method = "POST";
    }


    /**
     * Only urls[0] is used, and any further URLs are ignored. Any exception, such as a network or
     * encoding error, is printed and turns into a null result.
     */
    protected String executeRequest(String... urls) {
        try {
            if (ApiConfig.debug) {
                Log.i(ApiConfig.appName, "Executing " + method + ": " + urls[0]);
                Log.i(ApiConfig.appName, "Params: " + (params != null ? params.size() : 0));
            }

            HttpClient client = new DefaultHttpClient();
            HttpUriRequest request;


            if (method == "POST") {
                HttpPost postRequest = new HttpPost(urls[0]);

                request = postRequest;

                postRequest.setHeader("Content-type", "application/x-www-form-urlencoded");
                postRequest.setHeader("Accept", "application/json");

                if (params != null) {
                    // With null params the POST has no body. Otherwise the pairs are form-encoded
                    // as UTF-8, for example (a,1) and (b,"x y") become a=1&b=x+y.
                    postRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                }

            } else {

                String paramString = URLEncodedUtils.format(params, "utf-8");
                urls[0] = urls[0] + "?" + paramString;
                HttpGet getRequest = new HttpGet(urls[0]);

                request = getRequest;

                getRequest.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.102 Safari/537.36");
            }

            HttpResponse response = client.execute(request);

            InputStream in = response.getEntity().getContent();
            Reader reader = new InputStreamReader(in, "UTF-8");

            // The reply is read as UTF-8, one char at a time
            StringBuffer out = new StringBuffer();
            int b;
            while ((b = reader.read()) != -1) {
                out.append((char) b);
            }
            reader.close();
            // A new client is created for each call, so its connection manager is shut down once
            // the body has been read.
            client.getConnectionManager().shutdown();
            return out.toString();


        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs on the main thread through onPostExecute.
     */
    protected void deliverResult(String result) {

        super.onPostExecute(result);


        // The dialog is null when the silent constructor built the task.
        if (progressDialog != null) progressDialog.dismiss();

        if (result != null) {
            if (ApiConfig.debug) {
                Log.w(ApiConfig.appName, "Service Resp: " + result);
            }
            callback.onResponse(result);
        } else {
            // This line is logged even when debug is off, and the callback is never called on
            // failure, so callers receive no failure signal.
            Log.w(ApiConfig.appName, "Server unavailable.");
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Copies the execute arguments into a String array. For example,
        // execute(ApiConfig.loginUrl) yields urls = [loginUrl]. An argument that is not a String
        // throws ArrayStoreException, which happens outside executeRequest's catch.
        return executeRequest(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }
}
