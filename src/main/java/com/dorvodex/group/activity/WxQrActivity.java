/*
 * Lets the user replace the stored WeChat payment QR code by picking a gallery image, or open
 * RookieActivity instead. onClick starts the picker for a result tagged with pickImageRequestCode.
 * onActivityResult resolves the returned URI to a file path through MediaStore and uploads that
 * file with OkGo, together with a signed userid. On success it stores the response body as the new
 * QR code in UserInfo and closes the screen. The progressDialog field is shared between
 * onActivityResult and the upload callbacks.
 */
package com.dorvodex.group.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.ParamSigner;

import java.io.File;

public class WxQrActivity extends BaseActivity implements View.OnClickListener {
    ImageView closeImage;
    TextView veteranButton;
    TextView rookieButton;
    /**
     * Ties the gallery pick started in onClick to the result check in onActivityResult.
     */
    final int pickImageRequestCode = 2;
    /**
     * Shown in onActivityResult and dismissed later by whichever upload callback runs, so it is a
     * field rather than a local.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_qr);

        closeImage = (ImageView) findViewById(R.id.qr_close_iv);
        veteranButton = (TextView) findViewById(R.id.veteran_btn);
        rookieButton = (TextView) findViewById(R.id.rookie_btn);

        closeImage.setOnClickListener(this);
        veteranButton.setOnClickListener(this);
        rookieButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, cancelled picks and null data skip all handling and reach only the
        // super call.
        if (pickImageRequestCode == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                if (data != null) {
                    Uri uri = data.getData();
                    // The DATA column holds the file path the upload needs, because the URI itself
                    // cannot be turned into a File.
                    String[] filePathColumns = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(uri, filePathColumns, null, null, null);
                    // A null cursor returns before the dialog exists, so there is nothing to
                    // dismiss.
                    if (cursor == null) {
                        return;
                    }
                    progressDialog = ProgressDialog.show(this, null, "正在更新收款码中...");
                    progressDialog.setCancelable(false);

                    // Every row returned starts its own upload, and all of them use the same
                    // dialog.
                    while (cursor.moveToNext()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumns[0]);
                        String picturePath = cursor.getString(columnIndex);

                        // An empty path dismisses the dialog and closes the cursor before
                        // returning, since no upload was started for that row.
                        if (CommonUtil.isEmpty(picturePath)) {
                            progressDialog.dismiss();
                            cursor.close();
                            return;
                        }

                        File file = new File(picturePath);

                        // Only userid is signed; the file and the signature travel as separate
                        // form parameters beside it.
                        ParamSigner paramSigner = new ParamSigner();
                        paramSigner.addParam("userid", UserInfo.getInstance().getUid());

                        // Upload the picked image as the new payment QR code
                        OkGo.<String>post("http://api.example/cgi/api.ashx/user_qrcode")
                                .tag(this)
                                .params("userid", UserInfo.getInstance().getUid())
                                .params("qrcode", file)
                                .params("sign", paramSigner.sign())
                                .execute(new StringCallback() {
                                    @Override
                                    public void onError(Response<String> response) {
                                        super.onError(response);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                                Toast.makeText(WxQrActivity.this, "更新收款码失败！", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(final Response<String> response) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                                Toast.makeText(WxQrActivity.this, "更新收款码成功！", Toast.LENGTH_SHORT).show();
                                                // The raw response body becomes the stored QR code,
                                                // which WxActivity checks for emptiness before it
                                                // lets a withdrawal proceed.
                                                UserInfo.getInstance().setWxQrcode(response.body());
                                                finish();
                                            }
                                        });
                                    }
                                });
                    }

                    // With zero rows no upload starts, so the non-cancelable dialog has to be
                    // closed here or it would stay on screen.
                    if (cursor.getCount() == 0) {
                        progressDialog.dismiss();
                    }
                    cursor.close();
                }
            }
        }

        // Reached on every path that does not return early, after any handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        if (vid == R.id.qr_close_iv) {
            finish();
        } else if (vid == R.id.veteran_btn) {
            // The pick returns a content URI from the external images collection, which
            // onActivityResult then queries for a path.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, pickImageRequestCode);
        } else if (vid == R.id.rookie_btn) {
            Intent intent = new Intent(this, RookieActivity.class);
            startActivity(intent);
        }
    }
}
