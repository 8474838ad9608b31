// Stand-in for OkGo's com.lzy.okgo.request.PostRequest (the HTTP library is not served here): a
// multipart/form-data POST with HttpURLConnection on a worker thread, answered on the main thread.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.utils.OkLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PostRequest<T> {
    private static final String CRLF = "\r\n";

    private final String url;
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    public PostRequest(String url) {
        this.url = url;
    }

    /** OkGo cancels requests by tag; nothing here cancels one. */
    public PostRequest<T> tag(Object tag) {
        return this;
    }

    public PostRequest<T> params(String key, String value) {
        params.put(key, value);
        return this;
    }

    public PostRequest<T> params(String key, int value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    public PostRequest<T> params(String key, File file) {
        params.put(key, file);
        return this;
    }

    public void execute(final StringCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                boolean ok = false;
                try {
                    HttpURLConnection conn = post();
                    try {
                        int code = conn.getResponseCode();
                        ok = code >= 200 && code < 300;
                        InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
                        if (in != null) {
                            body = readText(in);
                        }
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    OkLogger.printStackTrace(e);
                }
                final Response<String> response = new Response<String>(body);
                final boolean success = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess(response);
                        } else {
                            callback.onError(response);
                        }
                    }
                });
            }
        }).start();
    }

    private HttpURLConnection post() throws IOException {
        String boundary = "----OkGo" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            out.write(("--" + boundary + CRLF).getBytes("UTF-8"));
            if (param.getValue() instanceof File) {
                File file = (File) param.getValue();
                String type = URLConnection.guessContentTypeFromName(file.getName());
                out.write(("Content-Disposition: form-data; name=\"" + param.getKey() + "\"; filename=\""
                        + file.getName() + "\"" + CRLF).getBytes("UTF-8"));
                out.write(("Content-Type: " + (type != null ? type : "application/octet-stream") + CRLF + CRLF)
                        .getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
            } else {
                out.write(("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + CRLF + CRLF)
                        .getBytes("UTF-8"));
                out.write(((String) param.getValue()).getBytes("UTF-8"));
            }
            out.write(CRLF.getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
        out.close();
        return conn;
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            copy(in, bytes);
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
