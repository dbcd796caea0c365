package com.nordetro.Common;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * The same POST as ServiceRequestTask, but silent: no progress dialog, so it may be given the
 * application context. Used as new ApiRefreshTask(callback, params, context).execute(url).
 */
public class ApiRefreshTask extends ServiceRequestTask {

    public ApiRefreshTask(ResponseCallback<String> callback, ArrayList<NameValuePair> params, Context context) {
        super(callback, params);
    }
}
