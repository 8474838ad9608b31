// Stand-in for OkGo's com.lzy.okgo.model.Response (the HTTP library is not served here).
package com.lzy.okgo.model;

public final class Response<T> {
    private final T body;

    public Response(T body) {
        this.body = body;
    }

    /** The answer's body; null when the request failed before one came. */
    public T body() {
        return body;
    }
}
