/*
 * Turns a camera QR scan into the P2P secret. onCreate shows a CameraX PreviewView and checks for
 * a camera and the permission, requesting it through cameraPermission when needed. startCamera
 * binds a preview and an analysis use case to the back camera once the provider future resolves.
 * Frames run on analyzerExecutor through analyze and onLuminanceFrame, and the scanned flag lets
 * only the first decoded text be saved before closeWith shows a toast and finishes.
 */
package com.velnenor.sentry;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velnenor.sentry.gonc.P2PManager;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans a QR code with the camera; its text becomes the P2P secret (saved as P2PManager's), and
 * the screen closes.
 */
public final class P2PQRScanActivity extends AppCompatActivity {
    private PreviewView previewView;
    /**
     * A single thread decodes frames one at a time; it is shut down in onDestroy.
     */
    private final ExecutorService analyzerExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set by the first successful decode so that later frames are ignored. Volatile so the write
     * is seen by any thread that calls onLuminanceFrame.
     */
    private volatile boolean scanned = false;

    /**
     * Registered as a field initialiser because the Activity Result API requires registration
     * before the activity is started.
     */
    private final ActivityResultLauncher<String> cameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) startCamera();
                else closeWith("未获得相机权限");
            });

    /** Opens the scan screen; false when this screen cannot open it. */
    public static boolean launch(MainActivity activity) {
        // A finishing or destroyed activity starts nothing and reports false.
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        try {
            activity.startActivity(new Intent(activity, P2PQRScanActivity.class));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        previewView = new PreviewView(this);
        setContentView(previewView);
        // FEATURE_CAMERA_ANY counts front, back and external cameras; without any of them the
        // screen closes at once.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            closeWith("没有可用的相机");
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA);
        }
    }

    private void startCamera() {
        // The listener runs on the main executor, which CameraX requires for binding use cases to
        // a lifecycle.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                // KEEP_ONLY_LATEST drops frames that arrive during a decode, so a slow decode
                // builds no backlog.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                analysis.setAnalyzer(analyzerExecutor, this::analyze);
                provider.unbindAll();
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
            } catch (Exception e) {
                // A failure to get the provider or to bind, such as having no back camera, closes
                // the screen.
                closeWith("无法打开相机");
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /** Hands the frame's luminance (the Y plane) to the decoder. */
    private void analyze(ImageProxy image) {
        try {
            // Plane 0 of the YUV frame holds the luminance the decoder reads; the chroma planes
            // are ignored.
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            // Sized rowStride by height so row padding is kept. For example, rowStride 704 and
            // height 480 give 337920 bytes.
            byte[] luma = new byte[rowStride * image.getHeight()];
            buffer.rewind();
            // The plane's last row may lack padding, so the copy stops at the shorter of buffer
            // and array, leaving any rest as zeros.
            buffer.get(luma, 0, Math.min(buffer.remaining(), luma.length));
            onLuminanceFrame(luma, rowStride, image.getWidth(), image.getHeight());
        } finally {
            // The frame must be closed before the next one is delivered; finally closes it even
            // after a decode error.
            image.close();
        }
    }

    /**
     * Decodes one frame (8-bit luminance, rowStride bytes a row). A QR code's text is saved as the
     * P2P secret and the screen closes; returns whether a code was read.
     */
    public boolean onLuminanceFrame(byte[] luma, int rowStride, int width, int height) {
        if (scanned) return false;
        // Crops the full frame from 0,0 at width by height within rows rowStride wide, without
        // mirroring.
        String text = decode(new PlanarYUVLuminanceSource(luma, rowStride, height, 0, 0, width, height, false));
        // Blank text is not accepted as a secret.
        if (text == null || text.trim().isEmpty()) return false;
        scanned = true;
        // Saved on the analyzer thread; only the toast and finish are posted to the UI thread.
        P2PManager.INSTANCE.setSecretKey(text.trim());
        runOnUiThread(() -> closeWith("已读取 P2P 密钥"));
        return true;
    }

    private static String decode(LuminanceSource source) {
        try {
            // TRY_HARDER spends more time per frame for better detection. A frame without a
            // readable code throws ReaderException.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void closeWith(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a queued frame finish but takes no new work; CameraX unbinds the use cases
        // when the lifecycle is destroyed.
        analyzerExecutor.shutdown();
    }
}
