/*
 * Async step for a future chain that ignores its input and returns the observer's implementation's
 * next-frame future. The chain therefore continues only after a new preview frame is produced.
 */
package app.camera.preview;

import futureutil.AsyncTransform;

import listenable.ObservableFuture;

import streamstate.StreamStateObserver;

/**
 * 异步转换：等待预览实现输出下一帧。
 */
public final class PreviewStateFunction implements AsyncTransform {
    public final StreamStateObserver observer;

    public PreviewStateFunction(StreamStateObserver observer) {
        this.observer = observer;
    }

    @Override
    public final ObservableFuture apply(Object ignored) {
        return observer.implementation.waitForNextFrame();
    }
}
