/*
 * Runnable that builds a fresh PayWebView for the stored activity and loads the stored URL when
 * run.
 */
package sdk.pay;

final class LoadUrlTask implements Runnable {
    LoadUrlTask(PayWebViewActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        new PayWebView(activity).loadUrl(url);
    }

    private final String url;
    final PayWebViewActivity activity;
}
