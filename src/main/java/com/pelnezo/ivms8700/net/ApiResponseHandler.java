/*
 * The common base of the app's HTTP answer handlers. It logs each outcome with its status code
 * and, on failure, can tell the user. Subclasses override onSuccess and onFailure and call super
 * first to keep the logging and the toast.
 */
package com.pelnezo.ivms8700.net;

import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.util.LogUtil;
import com.pelnezo.ivms8700.util.ToastUtil;

import org.apache.http.Header;

/**
 * Base handler of the platform server's answers. When showFailure is set, a failed request is
 * reported to the user with getDataFail.
 */
public class ApiResponseHandler extends TextHttpResponseHandler {
    private static final String TAG = ApiResponseHandler.class.getSimpleName();
    /**
     * Used only for the toast, so it may be null when showFailure is false.
     */
    private Context context;
    private boolean showFailure;

    public ApiResponseHandler(Context context, boolean showFailure) {
        this.context = context;
        this.showFailure = showFailure;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {
        LogUtil.debug(TAG, "onSuccess status:" + statusCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String response, Throwable exception) {
        LogUtil.debug(TAG, "onFailure status:" + statusCode + ", " + exception);
        if (showFailure) {
            ToastUtil.showToast(context, R.string.getDataFail);
        }
    }
}
