/*
 * Extends ParamBuilder with a chaining addParam that stores each value as String.valueOf text, so
 * null becomes "null"; sign and buildUrl pass straight through to the base class.
 */
package com.dorvodex.util;

import com.dorvodex.pay.channel.ParamBuilder;

/**
 * 接口请求参数签名：按加入顺序拼接“键=值”后MD5，签名作为最后一个参数拼到请求参数里
 */
public class ParamSigner extends ParamBuilder {

    public ParamSigner addParam(String key, Object value) {
        put(key, String.valueOf(value));
        return this;
    }

    /** 对已加入的全部参数签名，须在所有addParam之后调用 */
    public String sign() {
        return sign("");
    }

    public String buildUrl(String key, String sign) {
        return toQueryString(key, sign);
    }
}
