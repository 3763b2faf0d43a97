/*
 * Completes the held future with null when a capture completes, then removes itself from the
 * camera info so later captures do not reach it again. The stored details object must be an
 * InternalCameraInfo, or the cast throws ClassCastException.
 */
package app.camera.preview;

import camera.CameraDetails;

import cameraimpl.CaptureCallback;
import cameraimpl.CaptureResult;
import cameraimpl.InternalCameraInfo;

import futures.FutureCompleter;

/**
 * 第一次捕获完成时完成 completer，并从相机信息中注销自身。
 */
public final class CaptureCompletionCallback extends CaptureCallback {
    public final FutureCompleter completer;

    public final CameraDetails controller;

    public CaptureCompletionCallback(final FutureCompleter completer, final CameraDetails controller) {
        this.completer = completer;
        this.controller = controller;
    }

    @Override
    public final void onCaptureCompleted(int requestId, CaptureResult summary) {
        completer.set(null);
        ((InternalCameraInfo) controller).removeCaptureCallback(this);
    }
}
