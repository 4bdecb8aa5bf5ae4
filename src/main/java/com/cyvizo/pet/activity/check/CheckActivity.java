package com.cyvizo.pet.activity.check;

import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import base.ActivityHandlerHolder;
import util.PreferenceStore;

public class CheckActivity extends ActivityHandlerHolder {
    public boolean bStart = false;
    public boolean bStop = false;
    public boolean bFinish = false;
    public int errid = 0;
    public int nTimeOut = 0;
    public int nErrViewId = 0;
    public boolean bStopAnim = false;

    public final class ResponseErrorInterceptor implements Interceptor {
        public final CheckActivity activity;

        public ResponseErrorInterceptor() {
            activity = CheckActivity.this;
        }

        // Closes the screen when the server is unavailable or the request is unauthorized.
        @Override
        @NonNull
        public final Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            if(response.code() == 503 || response.code() == 401) {
                activity.finish();
            }
            return response;
        }
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public final void startCheckAnimation(View rotateView, View reverseRotateView, View blinkView) {
        if(this.bStopAnim) {
            return;
        }

        rotateView.clearAnimation();
        reverseRotateView.clearAnimation();
        blinkView.clearAnimation();

        float zero = 0f;
        float pivot = 0.5f;
        RotateAnimation rotate = new RotateAnimation(zero, 120f, 1, pivot, 1, pivot);
        rotate.setRepeatCount(-1);
        rotate.setRepeatMode(2);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(5000);
        rotateView.startAnimation(((Animation)rotate));

        RotateAnimation reverseRotate = new RotateAnimation(270f, zero, 1, pivot, 1, pivot);
        reverseRotate.setRepeatCount(-1);
        reverseRotate.setRepeatMode(2);
        reverseRotate.setInterpolator(new LinearInterpolator());
        reverseRotate.setDuration(5000);
        reverseRotateView.startAnimation(((Animation)reverseRotate));

        AlphaAnimation sa = new AlphaAnimation(zero, 1f);
        sa.setDuration(500);
        sa.setRepeatMode(2);
        sa.setRepeatCount(-1);
        blinkView.setAnimation(((Animation)sa));
    }

    public final void scaleView(View view, float scaleTo) {
        ScaleAnimation scale = new ScaleAnimation(1f, scaleTo, 1f, scaleTo, 1, 0.5f, 1, 0.5f);
        scale.setDuration(200);
        scale.setFillAfter(true);
        view.startAnimation(scale);
    }

    public final void setDeviceWidth(boolean value) {
        new PreferenceStore(this.mContext).putBoolean("DeviceWidth", Boolean.valueOf(value));
    }

    public final String getRefreshToken() {
        return this.getSharedPreferences("CyvizoHos", 0).getString("refresh_token", "");
    }

    public final boolean isDeviceWidth() {
        return Boolean.valueOf(this.mContext.getSharedPreferences("CyvizoHos", 0).getBoolean("DeviceWidth", false)).booleanValue();
    }

    public final boolean isPopEyeGuid() {
        return Boolean.valueOf(this.mContext.getSharedPreferences("CyvizoHos", 0).getBoolean("PopEyeGuid", false)).booleanValue();
    }

    public final void setPopEyeGuid(boolean value) {
        new PreferenceStore(this.mContext).putBoolean("PopEyeGuid", Boolean.valueOf(value));
    }

    public final void setEyeLeftSelect(boolean value) {
        new PreferenceStore(mContext).putBoolean("EyeLeftSelect", Boolean.valueOf(value));
    }

    public final boolean isEyeLeftSelect() {
        return Boolean.valueOf(this.mContext.getSharedPreferences("CyvizoHos", 0).getBoolean("EyeLeftSelect", false)).booleanValue();
    }

    public final void setEyeRightSelect(boolean value) {
        new PreferenceStore(mContext).putBoolean("EyeRightSelect", Boolean.valueOf(value));
    }

    public final boolean isEyeRightSelect() {
        return Boolean.valueOf(this.mContext.getSharedPreferences("CyvizoHos", 0).getBoolean("EyeRightSelect", false)).booleanValue();
    }

    public final void setSkinSelect(boolean value) {
        new PreferenceStore(mContext).putBoolean("SkinSelect", Boolean.valueOf(value));
    }

    public final boolean isSkinSelect1() {
        return Boolean.valueOf(this.mContext.getSharedPreferences("CyvizoHos", 0).getBoolean("SkinSelect1", false)).booleanValue();
    }

    public final boolean isSkinSelect2() {
        return Boolean.valueOf(this.mContext.getSharedPreferences("CyvizoHos", 0).getBoolean("SkinSelect2", false)).booleanValue();
    }

    public final boolean isSkinSelect3() {
        return Boolean.valueOf(this.mContext.getSharedPreferences("CyvizoHos", 0).getBoolean("SkinSelect3", false)).booleanValue();
    }

    public final boolean isSkinSelect4() {
        return Boolean.valueOf(this.mContext.getSharedPreferences("CyvizoHos", 0).getBoolean("SkinSelect4", false)).booleanValue();
    }

    public final void setSkinSelect1(boolean value) {
        new PreferenceStore(mContext).putBoolean("SkinSelect1", Boolean.valueOf(value));
    }

    public final void setSkinSelect2(boolean value) {
        new PreferenceStore(mContext).putBoolean("SkinSelect2", Boolean.valueOf(value));
    }

    public final void setSkinSelect3(boolean value) {
        new PreferenceStore(mContext).putBoolean("SkinSelect3", Boolean.valueOf(value));
    }

    public final void setSkinSelect4(boolean value) {
        new PreferenceStore(mContext).putBoolean("SkinSelect4", Boolean.valueOf(value));
    }

    public final void setToothSelect1(boolean value) {
        new PreferenceStore(mContext).putBoolean("ToothSelect1", Boolean.valueOf(value));
    }

    public final boolean isToothSelect1() {
        return Boolean.valueOf(this.mContext.getSharedPreferences("CyvizoHos", 0).getBoolean("ToothSelect1", false)).booleanValue();
    }

    public final void setToothSelect2(boolean value) {
        new PreferenceStore(mContext).putBoolean("ToothSelect2", Boolean.valueOf(value));
    }

    public final boolean isToothSelect2() {
        return Boolean.valueOf(this.mContext.getSharedPreferences("CyvizoHos", 0).getBoolean("ToothSelect2", false)).booleanValue();
    }

    public final void setToothSelect3(boolean value) {
        new PreferenceStore(mContext).putBoolean("ToothSelect3", Boolean.valueOf(value));
    }

    public final boolean isToothSelect3() {
        return Boolean.valueOf(this.mContext.getSharedPreferences("CyvizoHos", 0).getBoolean("ToothSelect3", false)).booleanValue();
    }

    public final void fadeOut(FrameLayout layout) {
        AlphaAnimation oa = new AlphaAnimation(1f, 0f);
        oa.setDuration(1400);
        oa.setAnimationListener(new FadeOutListener(layout));
        layout.startAnimation(oa);
    }

    public final boolean isEyeResult() {
        return Boolean.valueOf(this.mContext.getSharedPreferences("CyvizoHos", 0).getBoolean("EyeResult", false));
    }

    public final void setHtmlText(TextView textView, String html) {
        if (Build.VERSION.SDK_INT >= 24) {
            textView.setText(Html.fromHtml(html, 0), TextView.BufferType.SPANNABLE);
        }
        else {
            textView.setText(Html.fromHtml(html));
        }
    }

    public final String getAccessToken() {
        return this.mContext.getSharedPreferences("CyvizoHos", 0).getString("access_token", "");
    }

    public final void setAccessToken(String value) {
        new PreferenceStore(this.mContext).putString("access_token", value);
    }

    public final void setAccessRefreshToken(String value) {
        new PreferenceStore(this.mContext).putString("accessRefreshToken", value);
    }

    public final long getAccessTokenExpirationTime() {
        return this.mContext.getSharedPreferences("CyvizoHos", 0).getLong("AccessTokenExpirationTime", 0L);
    }

    public final void setAccessTokenExpirationTime(long expirationTime) {
        new PreferenceStore(this.mContext).putExpirationTime(expirationTime);
    }

    public final void resetViewPosition(View target, View fadeView, View stopView1, View stopView2) {
        ObjectAnimator o = ObjectAnimator.ofFloat(target, "translationX", new float[] {0f, 0f});
        o.setDuration(300);
        ObjectAnimator o2 = ObjectAnimator.ofFloat(target, "translationY", new float[] {0f, 0f});
        o2.setDuration(300);
        o2.start();
        o.start();
        AlphaAnimation sa = new AlphaAnimation(1f, 1f);
        sa.setDuration(500);
        fadeView.setAnimation(sa);
        this.mHandler.postDelayed(()-> {
            stopView1.clearAnimation();
            stopView2.clearAnimation();
        }, 1000);
    }

    public final void resetMoving() {
        new PreferenceStore(this.mContext).putBoolean("MOVING", Boolean.valueOf(false));
    }

    public final File createSkinFile(String prefix) {
        try {
            return File.createTempFile(prefix, ".png", this.getExternalFilesDir("skin"));
        }
        catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
