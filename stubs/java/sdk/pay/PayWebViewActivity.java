// Stand-in for the Junfutong (君付通) pay SDK's sdk.pay.PayWebViewActivity (not served here); its parts
// LoadUrlTask and PayWebViewClient are the first commit's.
package sdk.pay;

import android.app.Activity;
import android.os.Bundle;

/** Shows the pay page (extra "url") in a PayWebView. */
public class PayWebViewActivity extends Activity {
    static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runOnUiThread(new LoadUrlTask(this, getIntent().getStringExtra(EXTRA_URL)));
    }
}
