/*
 * Wraps an OkHttpClient so requests run asynchronously and their outcome reaches callbacks on the
 * Android main thread. getInstance lazily builds a shared instance with a default client, while
 * the public constructor takes a caller's client or builds the default one when given null.
 * execute enqueues a prepared call, lets the callback parse the response on the network thread,
 * then posts onSuccess or onError followed by onAfter through a main-looper Handler. cancel finds
 * queued and running calls by their request tag.
 */
package com.welrotec.bms.net2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import android.os.Handler;
import android.os.Looper;

import com.welrotec.bms.net2.builder.GetBuilder;
import com.welrotec.bms.net2.builder.PostBuilder;
import com.welrotec.bms.net2.builder.UploadBuilder;
import com.welrotec.bms.net2.callback.RequestCallback;
import com.welrotec.bms.net2.interceptor.InterceptorWrapper;
import com.welrotec.bms.net2.interceptor.logging.LoggingInterceptor;
import com.welrotec.bms.net2.request.RequestCall;

import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpManager {
    private OkHttpClient client;
    private Handler mainHandler;
    /**
     * Volatile so the double-checked lock in getInstance never hands another thread a partly built
     * object.
     */
    private static volatile HttpManager instance;

    public HttpManager(OkHttpClient okHttpClient) {
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The default client logs each request through the wrapped logging interceptor.
            builder.addInterceptor(new InterceptorWrapper(new LoggingInterceptor()));
            // Host names are checked by the platform's default HTTPS hostname verifier.
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });

            client = builder.build();
        } else {
            client = okHttpClient;
        }
        // The handler is bound to the main looper whatever thread builds the manager, so posted
        // callbacks run on the main thread.
        initHandler();
    }

    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager(null);
                }
            }
        }
        return instance;
    }


    /**
     * 返回一个get请求构建器对象
     *
     * @return get请求构建器对象
     */
    public static GetBuilder newGetBuilder() {
        return new GetBuilder();
    }

    /**
     * 返回一个post请求构建器对象
     *
     * @return post请求构建器对象
     */
    public static PostBuilder newPostBuilder() {
        return new PostBuilder();
    }

    /**
     * 返回一个上传请求构建器对象
     *
     * @return 上传请求构建器对象
     */
    public static UploadBuilder newUploadBuilder() {
        return new UploadBuilder();
    }

    private void initHandler() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    //执行请求（非阻塞式请求）
    public void execute(RequestCall requestCall, RequestCallback requestCallback) {
        // A null callback becomes DEFAULT_CALLBACK, so parsing and dispatch always have a target.
        final RequestCallback callback = requestCallback == null ? RequestCallback.DEFAULT_CALLBACK : requestCallback;

        requestCall.getCall().enqueue(new Callback() {
            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // Parsing runs on OkHttp's worker thread; any exception it throws is delivered
                    // as onError instead of onSuccess.
                    Object o = callback.parseResponse(response);
                    sendSuccess(o, callback);
                } catch (Exception e) {
                    sendFailure(call, e, callback);
                }
            }

            @Override
            public void onFailure(final Call call, final IOException e) {
                // Network failures and cancelled calls end here.
                sendFailure(call, e, callback);
            }
        });
    }

    /**
     * Each executed request reaches either this method or sendSuccess once, and onAfter follows
     * the outcome callback on the main thread.
     */
    public void sendFailure(final Call call, final Exception e, final RequestCallback callback) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(call, e);
                    callback.onAfter();
                }
            });
        }
    }

    public void sendSuccess(final Object o, final RequestCallback callback) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(o);
                    callback.onAfter();
                }
            });
        }
    }

    /**
     * 取消请求
     *
     * @param tag 请求的tag
     */
    public void cancel(Object tag) {
        // Both queued and running calls are scanned because a tagged request may be in either
        // list; tag must not be null, since equals is called on it.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public Handler getHandler() {
        return mainHandler;
    }

    /**
     * 获取客户端
     *
     * @return 客户端
     */
    public OkHttpClient getClient() {
        return client;
    }
}
