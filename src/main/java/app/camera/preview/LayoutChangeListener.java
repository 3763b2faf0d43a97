/*
 * Reacts to layout passes of a preview view only when its width or height changed. It then calls
 * a() on the view and fetches its viewport after asserting it is on the main thread.
 */
package app.camera.preview;

import android.view.View;


import app.support.AppUtils;

/**
 * {@link PreviewView} 的布局变更监听器。
 * 视图尺寸变化时重绘预览并在主线程上重新取视口。
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final PreviewView previewView;

    public LayoutChangeListener(PreviewView previewView) {
        this.previewView = previewView;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Sizes are compared, not positions: a view moved from left 0/right 100 to left 50/right
        // 150 keeps width 100 and is ignored.
        if (right - left != oldRight - oldLeft
                || bottom - top != oldBottom - oldTop) {
            previewView.a();
            AppUtils.assertMainThread();
            previewView.getViewPort();
        }
    }
}
