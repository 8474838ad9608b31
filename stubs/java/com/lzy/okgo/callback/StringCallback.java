// Stand-in for OkGo's com.lzy.okgo.callback.StringCallback (the HTTP library is not served here).
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

/** The answer of a request as text; both methods are called on the main thread. */
public abstract class StringCallback {

    public abstract void onSuccess(Response<String> response);

    /** A network failure or an answer other than 2xx. */
    public void onError(Response<String> response) {
    }
}
