/*
 * Launch screen. Without the ismainreset extra it forwards straight to MainActivity. With it, it
 * shows a load-failure dialog that can only be left through its retry button, which opens
 * MainActivity again.
 */
package com.selsaro.FoodBeverage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动页：打开 MainActivity；页面两次加载失败后 (ismainreset) 提示并可重试
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra("ismainreset", false)) {
            openMain();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("三餐盟主")
                .setMessage("页面加载失败，请检查网络或稍后重试")
                .setCancelable(false)
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openMain();
                    }
                })
                .show();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen, so back from MainActivity does not return here.
        finish();
    }
}
