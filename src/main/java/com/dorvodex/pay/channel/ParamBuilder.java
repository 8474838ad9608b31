package com.dorvodex.pay.channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dorvodex.util.CommonUtil;

/**
 * 支付参数构建者，用于生成签名和请求参数
 *
 */
public class ParamBuilder {

    /** 缓存需要参与签名的所有参数 */
    private Map<String, String> params;
    /** 缓存需要参与签名的所有参数键名，方便排序 */
    private List<String> keys;

    /**
     * Defaults are mode 0, no separator and no upper-casing. Fields keep their insertion order
     * unless sortKeys is set.
     */
    private boolean upperCase; // 加密后是否需要将英文字母转成大写
    /** 执行签名方法的模式：0 拼接键名和键值，其他值只拼接键值 */
    private int mode;
    /** 参与签名时，参数之间的分隔符 */
    private String separator;
    /** 是否按字典规则将键排序 */
    private boolean sortKeys;

    public ParamBuilder() {
        params = new HashMap<>();
        keys = new ArrayList<>();
    }

    /**
     * 设置构建签名时的模式
     *
     * @param mode 0 拼接键名和键值，其他值只拼接键值
     * @return 当前Builder
     */
    public ParamBuilder setMode(int mode) {
        this.mode = mode;
        return this;
    }

    /**
     * 设置构建签名时，参数之间的分隔符
     *
     * @param separator 签名分隔符
     * @return 当前Builder
     */
    public ParamBuilder setSeparator(String separator) {
        this.separator = separator;
        return this;
    }

    /**
     * 键值对，参与签名加密过程
     *
     * @param key   键名
     * @param value 键值
     * @return 当前Builder
     */
    public ParamBuilder put(String key, String value) {
        // A repeated key keeps only the last value in the map but appears twice in keys, so that
        // value is signed and sent twice.
        params.put(key, value);
        keys.add(key);
        return this;
    }

    /**
     * 设置是否需要将加密后的密文中的所有英文字母转成大写
     *
     * @param upperCase 是否转成大写
     * @return 当前Builder
     */
    public ParamBuilder setUpperCase(boolean upperCase) {
        this.upperCase = upperCase;
        return this;
    }

    /**
     * 获取当前放入的所有键名与键值
     *
     * @return 当前放入的所有键名与键值
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * 生成签名，适用于无Key参数加入直接签名的场景
     *
     * @param secret 签名秘钥
     * @return 签名结果
     */
    public String sign(String secret) {
        return buildSign(null, secret);
    }

    /**
     * 生成签名，适用于Key参数加入签名的场景
     *
     * @param key  参与签名的键名
     * @param secret 签名秘钥
     * @return 签名结果
     */
    public String buildSign(String key, String secret) {
        StringBuilder builder = new StringBuilder();
        if (sortKeys) // 排序
            Collections.sort(keys);
        // Every field is followed by the separator, including the last. With mode 0 and "&", a=1,
        // b=2 and secret S give "a=1&b=2&S".
        for (int i = 0; i < keys.size(); i++) { // 拼接签名的主体
            String paramKey = keys.get(i);
            if (mode == 0)
                builder.append(paramKey).append('=');
            builder.append(params.get(paramKey));
            if (!CommonUtil.isEmpty(separator))
                builder.append(separator);
        }
        // key only takes effect in mode 0. The secret then follows "key=", as in
        // "a=1&callbackurl=" + secret.
        if (key != null && mode == 0) // 拼接Key，一般作为url的参数名
            builder.append(key).append('=');
        builder.append(secret); // 拼接签名秘钥
        // 返回加密后的签名
        String result = CommonUtil.md5(builder.toString());
        return upperCase ? result.toUpperCase() : result;
    }

    /**
     * 根据最后一个键名，和签名后的密文，生成带签名参数的请求参数字符串。
     *
     * @param key  最后一个键名，一般为签名的参数名
     * @param sign 根据参数生成的签名密文
     * @return 请求参数字符串
     */
    public String toQueryString(String key, String sign) {
        StringBuilder builder = new StringBuilder();
        // The query string ignores mode and separator: it always writes key=value& and then
        // appends the signature field. Values are written as given, without encoding.
        for (int i = 0; i < keys.size(); i++) { // 遍历所有参数
            String k = keys.get(i);
            builder.append(k).append('=').append(params.get(k)).append('&');
        }
        builder.append(key).append('=').append(sign); // 拼接签名结果
        return builder.toString();
    }
}
