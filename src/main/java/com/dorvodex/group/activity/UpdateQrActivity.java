/*
 * Lets the user replace their payment QR code image. Tapping the text opens the gallery picker,
 * and onActivityResult resolves the picked image's file path through MediaStore. That file is
 * posted with OkGo together with the user ID and a signature. On success, the returned string is
 * stored in UserInfo as the new QR code URL and loaded into the image view. imagePath and
 * progressDialog are fields because the upload callback, which runs after onActivityResult has
 * returned, still uses them. The radio button opens RookieActivity.
 */
package com.dorvodex.group.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.bumptech.glide.Glide;
import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.ParamSigner;

import java.io.File;

public class UpdateQrActivity extends BaseActivity implements View.OnClickListener {
    ImageView backIv, wxQrImage;
    RadioButton rookieRadio;
    TextView wxQrTv;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognize
     * the picker's result.
     */
    final int pickImageRequestCode = 2;
    String imagePath;
    ProgressDialog progressDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pickImageRequestCode == requestCode && Activity.RESULT_OK == resultCode) {
            if (data != null) {
                Uri uri = data.getData();
                //查询选择图片
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                // A null cursor returns before the progress dialog is shown, so there is nothing
                // to dismiss.
                if (cursor == null) {
                    return;
                }
                // The dialog is shown before the path check, so each later exit dismisses it:
                // empty path, empty cursor, upload error and upload success.
                progressDialog = ProgressDialog.show(this, null, "正在更新收款码中...");
                progressDialog.setCanceledOnTouchOutside(false);
                if (cursor.moveToNext()) {
                    //获取图片路径
                    imagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                    if (CommonUtil.isEmpty((Object) imagePath)) {
                        progressDialog.dismiss();
                        cursor.close();
                        return;
                    }
                    ParamSigner signer = new ParamSigner();
                    // The signature comes from a signer holding only userid, the same value posted
                    // as the userid param.
                    signer.addParam("userid", UserInfo.getInstance().getUid());
                    OkGo.<String>post("http://server.example/cgi/api.ashx/user_qrcode").tag(this)
                            .params("userid", UserInfo.getInstance().getUid())
                            .params("qrcode", new File(imagePath))
                            .params("sign", signer.sign())
                            .execute(new StringCallback() {
                                @Override
                                public void onError(Response<String> response) {
                                    super.onError(response);
                                    Toast.makeText(UpdateQrActivity.this, "更新收款码失败！", Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onSuccess(Response<String> response) {
                                    // The response body is taken as the new QR code URL and stored
                                    // before loading, so UserInfo and the view show the same code.
                                    // The picked local file is the placeholder while that URL
                                    // loads.
                                    UserInfo.getInstance().setWxQrcode(response.body());
                                    Glide.with(UpdateQrActivity.this)
                                            .load(UserInfo.getInstance().getWxQrcode())
                                            .placeholder(new BitmapDrawable(getResources(), imagePath))
                                            .dontAnimate().into(wxQrImage);
                                    Toast.makeText(UpdateQrActivity.this, "更新收款码成功！", Toast.LENGTH_SHORT).show();
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                }
                            });
                    // The cursor is closed right after the upload is queued. The callback only
                    // needs imagePath, which was already read out of the cursor.
                    cursor.close();
                } else {
                    progressDialog.dismiss();
                    cursor.close();
                }
            }
        }
        // Reached on every path except the two early returns inside the picker branch.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_black_iv) {
            finish();
        } else if (v.getId() == R.id.update_wxqr_tv) {
            // ACTION_PICK on the external images URI lets the user choose from the media store.
            // The choice comes back in onActivityResult under pickImageRequestCode.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, pickImageRequestCode);
        } else if (v.getId() == R.id.rookie_rad) {
            Intent intent = new Intent(this, RookieActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updateqr);
        backIv = (ImageView) findViewById(R.id.update_black_iv);
        wxQrImage = (ImageView) findViewById(R.id.wx_qr_iv);
        // The bundled drawable shows until the stored QR code URL loads.
        Glide.with(this).load(UserInfo.getInstance().getWxQrcode())
                .placeholder(R.drawable.wx_qr_test).dontAnimate().into(wxQrImage);
        wxQrTv = (TextView) findViewById(R.id.update_wxqr_tv);
        rookieRadio = (RadioButton) findViewById(R.id.rookie_rad);
        backIv.setOnClickListener(this);
        wxQrTv.setOnClickListener(this);
        rookieRadio.setOnClickListener(this);
    }

}
