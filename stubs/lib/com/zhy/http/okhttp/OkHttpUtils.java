// Stand-in for com.zhy.http.okhttp.OkHttpUtils (a wrapper library that no registry here serves): the app-wide
// OkHttp client, built with the served okhttp3, with the log and timeout settings that MyApplication gives it.
package com.zhy.http.okhttp;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpUtils {
    private static OkHttpUtils instance;
    private OkHttpClient client = new OkHttpClient();

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) instance = new OkHttpUtils();
        return instance;
    }

    public OkHttpUtils init(Context context) {
        return this;
    }

    /** Logs each request's method and address under the tag. */
    public OkHttpUtils debug(boolean enabled, final String tag) {
        if (enabled) {
            client = client.newBuilder().addInterceptor(chain -> {
                Request request = chain.request();
                Log.d(tag, request.method() + " " + request.url());
                return chain.proceed(request);
            }).build();
        }
        return this;
    }

    public OkHttpUtils timeout(long millis) {
        client = client.newBuilder().connectTimeout(millis, TimeUnit.MILLISECONDS)
                .readTimeout(millis, TimeUnit.MILLISECONDS).writeTimeout(millis, TimeUnit.MILLISECONDS).build();
        return this;
    }

}
