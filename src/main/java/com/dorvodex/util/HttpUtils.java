/*
 * Performs HTTP GET and form POST requests and file downloads over HttpURLConnection. Each request
 * goes through open, which escapes the URL, sets timeouts, writes any POST body and turns 404 and
 * other non-200 codes into exceptions; readText then drains the body and disconnects. fetchText
 * and postForm turn IO errors into an empty string, while the async variants run on a shared
 * cached thread pool and report through ResultCallback on that worker thread. A download keeps its
 * URL in a shared set from the call until the worker finishes, so isDownloading can be polled from
 * any thread.
 */
package com.dorvodex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP请求。异步方法在后台线程执行，回调也在后台线程。
 */
public class HttpUtils {

    /**
     * Each async call in this class ends in exactly one of onSuccess or onError.
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(Exception e);
    }

    /**
     * Progress is reported only when a ProgressCallback is passed to downloadFile; any other
     * ResultCallback gets none.
     */
    public interface ProgressCallback<T> extends ResultCallback<T> {
        void onProgress(int percent);
    }

    /**
     * Reuses idle threads and starts a new one whenever all are busy, so concurrent requests are
     * not queued behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Every read and write of this set synchronizes on the set itself.
     */
    private static final Set<String> downloading = new HashSet<>();

    /** GET请求，失败时返回空串 */
    public static String fetchText(String url) {
        try {
            return readText(open(url, null), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // A 404 or other non-200 status also lands here, because open throws IOException for
            // those.
            return "";
        }
    }

    /** POST表单，失败时返回空串 */
    public static String postForm(String url, String body) {
        try {
            return readText(open(url, body), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void fetchTextAsync(String url, ResultCallback<String> callback) {
        fetchTextAsyncWithCharset(url, "UTF-8", callback);
    }

    /** GET请求，按charset（如GB2312）解码返回内容 */
    public static void fetchTextAsyncWithCharset(final String url, final String charset, final ResultCallback<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    // An unknown charset name makes new String throw UnsupportedEncodingException,
                    // which is an IOException, so it also goes to onError.
                    result = readText(open(url, null), charset);
                } catch (IOException e) {
                    callback.onError(e);
                    return;
                }
                // Called outside the try, so an exception thrown inside onSuccess is not reported
                // as onError.
                callback.onSuccess(result);
            }
        });
    }

    public static void postFormAsync(final String url, final String body, final ResultCallback<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    result = readText(open(url, body), "UTF-8");
                } catch (IOException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(result);
            }
        });
    }

    /** 已下载过（文件存在）时不再下载 */
    public static void downloadFileCached(String url, String path, ResultCallback<File> callback) {
        downloadFile(url, path, false, callback);
    }

    /**
     * 下载文件到path。overwrite为false且文件已存在时直接返回该文件；
     * 服务器没有该文件（404）时回调FileNotFoundException。
     */
    public static void downloadFile(final String url, final String path, final boolean overwrite,
                                    final ResultCallback<File> callback) {
        synchronized (downloading) {
            // The URL is marked before the task is queued, so isDownloading is already true when
            // this method returns.
            downloading.add(url);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                try {
                    // When the file exists and overwrite is false, no request is made and
                    // onSuccess receives the existing file.
                    if (overwrite || !file.exists()) {
                        // A callback that is not a ProgressCallback is passed on as null, which
                        // makes download skip the percent calculation.
                        download(url, file, callback instanceof ProgressCallback ? (ProgressCallback<File>) callback : null);
                    }
                } catch (IOException e) {
                    // Removes the partial file so that a later cached call does not take it as
                    // complete.
                    file.delete();
                    // The URL leaves the set before the callback runs, so a callback that checks
                    // isDownloading sees false.
                    finish(url);
                    callback.onError(e);
                    return;
                }
                finish(url);
                callback.onSuccess(file);
            }
        });
    }

    public static boolean isDownloading(String url) {
        synchronized (downloading) {
            return downloading.contains(url);
        }
    }

    private static void finish(String url) {
        synchronized (downloading) {
            downloading.remove(url);
        }
    }

    private static void download(String url, File file, ProgressCallback<File> progress) throws IOException {
        HttpURLConnection connection = open(url, null);
        // This is -1 when the server sends no length; the total > 0 check below then suppresses
        // all progress.
        int total = connection.getContentLength();
        // Creates any missing parent directories before the output stream opens the file.
        file.getParentFile().mkdirs();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastPercent = -1;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                if (progress != null && total > 0) {
                    // long arithmetic keeps done*100 from overflowing past about 21 MB; 4096 of
                    // 8192 bytes gives 50.
                    int percent = (int) (done * 100 / total);
                    // Reports a percent only when it changes, not once per buffer.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress.onProgress(percent);
                    }
                }
            }
        } finally {
            // The streams and the connection are released on failure as well.
            out.close();
            in.close();
            connection.disconnect();
        }
    }

    /** 发出请求（body不为null时POST表单），404抛FileNotFoundException，其他非200抛IOException */
    private static HttpURLConnection open(String url, String body) throws IOException {
        // Waits up to 10 s to connect and 20 s for each read.
        HttpURLConnection connection = (HttpURLConnection) new URL(escapeUrl(url)).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body must already be form-encoded text and is sent as UTF-8.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // Sends the request and reads the status line.
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            connection.disconnect();
            // A separate exception type lets download callers tell a missing file apart from other
            // failures.
            throw new FileNotFoundException(url);
        }
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + ": " + url);
        }
        return connection;
    }

    private static String readText(HttpURLConnection connection, String charset) throws IOException {
        try {
            return readStream(connection.getInputStream(), charset);
        } finally {
            connection.disconnect();
        }
    }

    public static String readStream(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The whole body is buffered in memory before it is decoded.
            return new String(out.toByteArray(), charset);
        } finally {
            in.close();
        }
    }

    /** 像Android的HttpURLConnection一样，把url里的中文、空格等转义成%XX（JDK的实现会原样发送） */
    private static String escapeUrl(String url) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Printable ASCII other than ", < and > passes through, including %, so existing
            // escapes stay intact; spaces, control characters, DEL and non-ASCII are escaped.
            if (c > 0x20 && c < 0x7f && c != '"' && c != '<' && c != '>') {
                builder.append(c);
            } else {
                // A high surrogate takes its low partner so the pair encodes as one 4-byte UTF-8
                // sequence; a lone character such as 中 becomes %E4%B8%AD.
                int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
                for (byte b : url.substring(i, end).getBytes("UTF-8")) {
                    builder.append('%').append(String.format("%02X", b & 0xff));
                }
                // Steps past any consumed low surrogate, because the loop adds one more.
                i = end - 1;
            }
        }
        return builder.toString();
    }
}
