// Stand-in for OkGo's com.lzy.okgo.OkGo (the HTTP library is not served here).
package com.lzy.okgo;

import com.lzy.okgo.request.PostRequest;

public final class OkGo {

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<T>(url);
    }

    private OkGo() {
    }
}
