/*
 * Shows a splash screen that asks the server for an ad picture, shows that picture for a moment if
 * one arrives, and then opens MainActivity. onCreate calls requestData; its callback either passes
 * the picture URL to loadPic or goes straight to startMainActivity, and loadPic's listener ends in
 * startMainActivity too. Several async paths can reach that method, so the isMainStarted flag they
 * share makes sure only the first one acts. A retry dialog can re-run the request or close the
 * screen.
 */
package com.lanvevik.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONObject;
import org.xutils.x;

public class WelcomeActivity extends Activity {

    private boolean isTimeOver = false;
    private boolean isApiOver = false;
    boolean isMainStarted =false;

    BaseRequest baseRequest = new BaseRequest();

    /**
     * Set in onCreate before the request starts, so loadPic always has a view to draw into.
     */
    ImageView adImageView ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        adImageView = (ImageView) findViewById(R.id.home_iv);

        requestData();

    }


    private void requestData() {
        // The ad endpoint is built from MyApp's API domain on each call, so a retry uses the
        // current domain.
        baseRequest.request(this, null, "https://" + MyApp.getApiDomain() + "/appad", BaseRequest.RequestType.Get, new CallBack() {
            @Override
            public void callBack(int status, JSONObject originalRes, String resStatus, String resData, Object extraData) {
                if (status == BaseRequest.CODE_SUCCESS && originalRes != null) {
                    // optString returns an empty string when the key is missing, so an absent
                    // picture field takes the same path as an empty one.
                    String picUrl = originalRes.optString("picture");
                    if (!TextUtils.isEmpty(picUrl)) {
                        loadPic(picUrl);
                    }else {
                        startMainActivity();

                    }
                } else {
                    // A non-success status or a null body skips the ad and moves on at once.
                    startMainActivity();
                }
            }

            @Override
            public void onError(int status, String errorMessage, String response, Object extraData) {
                startMainActivity();

            }
        });
    }

    private void loadPic(String picUrl) {
        // The load runs asynchronously, and the listener's callbacks decide when the screen exits.
        ImageLoader.getInstance().displayImage(picUrl, adImageView, MyApp.optionsImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed load moves on at once, with no 2000 ms wait.
                startMainActivity();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // keep the ad picture visible for a moment before moving on
                x.task().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startMainActivity();

                    }
                }, 2000);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Every exit from the splash ends here. isMainStarted lets only the first call through, so a late
     * image callback or the delayed runnable cannot open MainActivity a second time.
     */
    private void startMainActivity() {
        // isFinishing stops a late callback from starting MainActivity after the screen has
        // already closed.
        if (!isFinishing() && !isMainStarted) {
            // The flag is set before startActivity, so a repeat call returns at the check above.
            isMainStarted = true;
            startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
            finish();

        }
    }

    /**
     * Builds a retry-or-leave dialog; "retry" runs requestData again, and "leave" closes the
     * screen without opening MainActivity.
     */
    private void showNoDataDialog() {
        AlertDialog alerdialog = new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("Sorry, 服务器开小差啦，请稍后重试~")
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestData();
                        dialog.cancel();
                    }
                })
                .setNegativeButton("离开", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                })
                .create();
        // With cancelable off, the back key cannot dismiss the dialog, so the user must pick a
        // button.
        alerdialog.setCancelable(false);
        alerdialog.show();
    }

}
