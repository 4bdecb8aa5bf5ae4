/*
 * Skin check screen with no models and no settings request. It asks for a token at once, keeps one
 * PNG per chosen body part, and on a fresh token uploads what it holds. Each of the four part
 * buttons passes exactly one true flag to selectSkin.
 */
package com.cyvizo.pet.activity.check;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.cyvizo.pet.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import app.check.callback.DiagnosisCallback;
import app.check.callback.SkinTokenCallback;

public class SkinCameraActivity extends CheckActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_skin_camera);
        bindCheckViews();
        setupListeners();
        requestToken(new SkinTokenCallback(this));
    }

    public void setupListeners() {
        findViewById(R.id.skin1).setOnClickListener(v -> selectSkin(true, false, false, false));
        findViewById(R.id.skin2).setOnClickListener(v -> selectSkin(false, true, false, false));
        findViewById(R.id.skin3).setOnClickListener(v -> selectSkin(false, false, true, false));
        findViewById(R.id.skin4).setOnClickListener(v -> selectSkin(false, false, false, true));
        findViewById(R.id.photo_button).setOnClickListener(v -> takePhoto());
        findViewById(R.id.send_button).setOnClickListener(v -> requestToken(new SkinTokenCallback(this)));
    }

    private void selectSkin(boolean etc, boolean belly, boolean ear, boolean foot) {
        setSkinSelect1(etc);
        setSkinSelect2(belly);
        setSkinSelect3(ear);
        setSkinSelect4(foot);
    }

    // The photo is saved as a PNG and kept for the chosen part.
    @Override
    public void onPhoto(Bitmap photo) {
        // The flags are tested in the order belly, ear, foot, and when none of them is set,
        // including when no part was chosen, the type is "ETC".
        final String type = isSkinSelect2() ? "BELLY" : isSkinSelect3() ? "EAR" : isSkinSelect4() ? "FOOT" : "ETC";
        final byte[] png = toPng(photo);
        final File file = createSkinFile(type);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png);
            // The photo is kept only after the file write succeeds, and a later photo of the same
            // part replaces the earlier one.
            photos.put(type, png);
            checkMessage.setText(R.string.check_ok);
        } catch (IOException e) {
            // On a failed write nothing is kept, and checkMessage keeps its old text.
            e.printStackTrace();
        }
    }

    // With a fresh token, sends the accepted photos, if there are any.
    public void onTokenRefreshed() throws UnsupportedEncodingException {
        // Unlike the eye and tooth screens, no loading timer runs here.
        if (!photos.isEmpty()) {
            uploadPhotos(new DiagnosisCallback(this));
        }
    }
}
