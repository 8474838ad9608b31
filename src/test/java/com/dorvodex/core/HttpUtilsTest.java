/*
 * Checks HttpUtils' blocking and callback calls against the server the tests reach over HTTP. It
 * covers a text fetch compared with a local stub file, form posts whose echoed order number is
 * read back, a body decoded as GB2312, hex output from the payment SDK's HttpUtils, and a download
 * of a missing file. Each async call reports to a Result, which the test thread polls until one of
 * the two callbacks has stored a value.
 */
package com.dorvodex.core;

import com.dorvodex.AppTestBase;
import com.dorvodex.util.HttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HttpUtilsTest extends AppTestBase {
    /** Collects the one answer of an async call. */
    static class Result<T> implements HttpUtils.ResultCallback<T> {
        /**
         * Holds either the success value or the Exception, so callers must check the type. Null
         * means no answer yet, so a success with a null value would leave await waiting.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onSuccess(T t) {
            value.set(t);
        }

        @Override
        public void onError(Exception e) {
            value.set(e);
        }

        Object await() throws Exception {
            // Waits until either callback has stored a non-null value.
            waitFor(() -> value.get() != null);
            return value.get();
        }
    }

    @Test
    public void getAndFormPost() throws Exception {
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/www/config.example/red/config.json")),
                StandardCharsets.UTF_8), HttpUtils.fetchText("http://config.example/red/config.json"));

        // The plus in "A+1" reaches the server's form decoding as a space, so the echoed order
        // number is "A 1".
        String url = "http://payquery.example/ali_pay/merchantsearch";
        // the gateway echoes the posted order number
        assertEquals("A 1", new JSONObject(HttpUtils.postForm(url, "order_no=A+1")).getString("order_no"));
        Result<String> async = new Result<>();
        HttpUtils.postFormAsync(url, "order_no=B2", async);
        // The cast assumes success; an Exception in the slot throws ClassCastException here
        // instead of failing the assertion.
        assertEquals("B2", new JSONObject((String) async.await()).getString("order_no"));
        // Log entries read as method, a space, then the URL. This only shows that at least one of
        // the two posts reached the URL.
        assertTrue(StandInServer.requests().contains("POST " + url));
    }

    @Test
    public void gb2312Body() throws Exception {
        // this route echoes the order number in a GB2312 body (Receive.aspx's GB2312 body is plain ASCII)
        Result<String> result = new Result<>();
        // The Chinese order number must survive the URL and come back in a body that is read as
        // GB2312.
        HttpUtils.fetchTextAsyncWithCharset("http://pay.ijuhepay.com/GateWay/ReceiveOrderSelect.aspx?p2_Order=红包订单",
                "GB2312", result);
        // String.valueOf turns an Exception result into text, so a failure shows up in the
        // assertion message.
        String body = String.valueOf(result.await());
        assertTrue(body, body.contains("r6_Order=红包订单\n"));
    }

    @Test
    public void queryClientWritesBytesAsHex() {
        // Each byte becomes two lowercase hex digits with its leading zero kept: 0xab gives "ab"
        // and 0x01 gives "01".
        assertEquals("ab01", com.payment.sdk.net.HttpUtils.bytesToHex(new byte[] {(byte) 0xab, 0x01}));
    }

    @Test
    public void download404FailsWithFileNotFound() throws Exception {
        String url = "http://files.example/gg/missing.apk";
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.apk");
        Result<File> result = new Result<>();
        HttpUtils.downloadFile(url, file.getPath(), true, result);
        // The message shows whatever came back. A 404 must arrive as FileNotFoundException through
        // onError.
        assertTrue(String.valueOf(result.await()), result.value.get() instanceof FileNotFoundException);
        // A failed download leaves no file at the target path.
        assertFalse(file.exists());
        // After the failure the URL no longer counts as downloading.
        assertFalse(HttpUtils.isDownloading(url));
    }
}
