/*
 * Scans QR codes from the camera preview and hands the first decoded text to BooklistActivity. The
 * camera is opened in onResume and released in onPause. The preview starts only once both the
 * camera and the surface exist: whichever of onResume and surfaceCreated comes second starts it,
 * and surfaceReady records which has happened. Each preview frame goes through onFrame, which
 * decodes with ZXing and, on success, opens BooklistActivity with the session JSON and finishes.
 */
package com.bramelia.android.booklist.Activties;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import unnamed.LoginSession;
import unnamed.R;

public class ScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public String sessionJson;
    public SurfaceView preview;
    public Camera camera;
    public boolean surfaceReady = false;
    public final QRCodeReader reader = new QRCodeReader();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionJson = getIntent().getStringExtra(LoginSession.EXTRA);
        setContentView(R.layout.booklist_scanner_activity);
        preview = findViewById(R.id.booklist_scanner_preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            // Rotates only the on-screen preview to portrait; the byte arrays given to
            // onPreviewFrame stay in the sensor's orientation.
            camera.setDisplayOrientation(90);
            if (surfaceReady) startPreview(preview.getHolder());
        } catch (Exception e) {
            camera = null;
            Toast.makeText(this, R.string.booklist_scanner_no_camera, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        if (camera != null) {
            // The callback is cleared before stopping and releasing so no frame is delivered
            // against a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    public void startPreview(SurfaceHolder holder) {
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frame dimensions come from the current parameters so the byte array is read with the
        // right width and height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        onFrame(data, size.width, size.height);
    }

    // Decodes one NV21 preview frame; on a QR code hands its text to BooklistActivity as SITELOAD_TAG.
    public boolean onFrame(byte[] data, int width, int height) {
        // Frames can still arrive after finish() until onPause releases the camera; this prevents
        // a second launch.
        if (isFinishing()) return false;
        Result result;
        try {
            // The crop covers the whole frame without mirroring; the luminance is the Y plane at
            // the start of the NV21 data.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            // No QR code in this frame: return false and wait for the next one.
            return false;
        } finally {
            // Clears the reader's state so each frame is decoded independently.
            reader.reset();
        }
        Intent intent = new Intent(this, BooklistActivity.class);
        // Closes any activities above an existing BooklistActivity in the task instead of stacking
        // a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(LoginSession.EXTRA, sessionJson);
        intent.putExtra("SITELOAD_TAG", result.getText());
        startActivity(intent);
        finish();
        return true;
    }
}
