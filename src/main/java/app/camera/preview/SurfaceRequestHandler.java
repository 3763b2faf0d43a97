/*
 * Handles preview surface requests for a PreviewView, doing all its work on the main thread. A
 * call from another thread is re-posted through TaskDispatcher task 0 and returns at once. On the
 * main thread it stores camera info, updates the point factory's aspect ratio and sensor rect, and
 * registers a transformation listener. It then keeps or replaces the preview implementation and
 * installs a fresh stream-state observer on the camera state. Finally it hands the request to the
 * implementation and attaches the child view if needed.
 */
package app.camera.preview;

import android.graphics.Rect;
import android.util.Rational;


import java.util.concurrent.atomic.AtomicReference;

import app.support.AppUtils;

import camera.PreviewSurfaceRequest;
import camera.SurfaceRequestListener;

import cameraimpl.InternalCamera;

import androidx.core.content.ContextCompat;

import runtime.KotlinUtils;

import streamstate.StreamStateObserver;

import viewcallbacks.SurfaceCallbacks;

/**
 * 接收预览的 Surface 请求并据此配置 {@link PreviewView}。
 */
public final class SurfaceRequestHandler implements SurfaceRequestListener {
    public final PreviewView previewView;

    public SurfaceRequestHandler(PreviewView previewView) {
        this.previewView = previewView;
    }

    /** 预览请求 Surface 时调用；不在主线程时转到主线程处理。 */
    @Override
    public final void onSurfaceRequested(PreviewSurfaceRequest request) {
        // Posting through the view's main executor means this method is entered again on the main
        // thread, where the check passes.
        if (!AppUtils.isMainThread()) {
            ContextCompat.getMainExecutor(previewView.getContext()).execute(
                new TaskDispatcher(this, 0, request));
            return;
        }
        KotlinUtils.logDebug("PreviewView", "Surface requested by Preview.");
        // 1. 记录相机信息。
        InternalCamera val = request.camera;
        previewView.P = val.cameraInfo();

        // 2. 按传感器区域更新宽高比与区域。
        PreviewPointFactory pointFactory = previewView.O;
        Rect sensorRect = val.cameraControl().sensorRect();
        // The ratio is the sensor rect's width over its height; for example, a 4000x3000 rect
        // gives 4000/3000.
        pointFactory.surfaceAspectRatio = new Rational(sensorRect.width(), sensorRect.height());
        synchronized (pointFactory) {
            pointFactory.sensorRect = sensorRect;
        }

        // 3. 在主线程接收变换信息。
        request.setTransformationListener(ContextCompat.getMainExecutor(previewView.getContext()), new SurfaceCallbacks(this, val, request, 3));

        // 4. 按请求与实现模式决定是否换用新的预览实现。
        PreviewView previewView2 = previewView;
        PreviewImplementation svc = previewView2.I;
        ImplementationMode implMode = previewView2.H;
        // A new implementation is made when the current one is not a SurfacePreviewImplementation
        // or when b(request, mode) is true, and b's result also picks texture over surface. An
        // existing surface implementation is kept only when b is false; a texture one is always
        // replaced.
        if (!(svc instanceof SurfacePreviewImplementation) || PreviewView.b(request, implMode)) {
            PreviewView previewView3 = previewView;
            PreviewImplementation controller;
            if (PreviewView.b(request, previewView3.H)) {
                TexturePreviewImplementation controller2 = new TexturePreviewImplementation(previewView, previewView.K);
                // A fresh texture implementation starts not detached and with an empty next-frame
                // reference.
                controller2.textureDetached = false;
                controller2.nextFrameCompleter = new AtomicReference<>();
                controller = controller2;
            } else {
                controller = new SurfacePreviewImplementation(previewView, previewView.K);
            }
            previewView3.I = controller;
        }

        // 5. 创建预览流状态观察者并观察相机状态。
        PreviewView previewView4 = previewView;
        // A new observer is built for every request and stored with N.set, replacing the previous
        // one. It is then registered on the camera state using the main executor.
        StreamStateObserver streamObserver = new StreamStateObserver(val.cameraInfo(), previewView4.M, previewView4.I);
        previewView4.N.set(streamObserver);
        val.cameraState().addObserver(ContextCompat.getMainExecutor(previewView.getContext()), streamObserver);
        // 6. 把请求交给预览实现。
        previewView4.I.onSurfaceRequested(request, new SurfaceCallbacks(this, streamObserver, val, 4));
        // 7. 子视图尚未加入时加入视图树。
        PreviewView previewView5 = previewView;
        // indexOfChild returns -1 only while J is not a child, so repeated requests never add it
        // twice.
        if (previewView5.indexOfChild(previewView5.J) == -1) {
            PreviewView outerPreviewView = previewView;
            outerPreviewView.addView(outerPreviewView.J);
        }
    }
}
