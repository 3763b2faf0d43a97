package app.camera.preview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.core.ViewPort;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicReference;

import camera.PreviewSurfaceRequest;
import camera.SurfaceRequestListener;

import cameraimpl.InternalCameraInfo;

import streamstate.StreamStateObserver;

/**
 * The camera preview view the copied camera-view classes work on, with the members they use under
 * the one-letter names they read. No app code builds one.
 */
public abstract class PreviewView extends FrameLayout {
    /** Implementation mode. */
    public ImplementationMode H;
    /** Current preview implementation. */
    public PreviewImplementation I;
    /** Screen flash overlay. */
    public View J;
    public PreviewTransform K;
    /** Preview stream state. */
    public MutableLiveData<Object> M;
    /** Active stream state observer. */
    public final AtomicReference<StreamStateObserver> N = new AtomicReference<>();
    /** Metering point factory. */
    public PreviewPointFactory O;
    /** Info of the camera being previewed. */
    public InternalCameraInfo P;
    /** Surface provider handed to the camera. */
    public SurfaceRequestListener S;

    public PreviewView(Context context) {
        super(context);
    }

    /** Redraws the preview. */
    public abstract void a();

    public abstract ViewPort getViewPort();

    /** Whether the request is to be served by the TextureView implementation. */
    public static boolean b(PreviewSurfaceRequest request, ImplementationMode mode) {
        throw new UnsupportedOperationException();
    }
}
