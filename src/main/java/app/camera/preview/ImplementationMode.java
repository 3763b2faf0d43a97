package app.camera.preview;

/**
 * {@link PreviewView} 预览视图的实现模式。
 *
 * <p>与 Surface 请求一起决定使用 {@link android.view.SurfaceView} 还是
 * {@link android.view.TextureView} 实现。
 */
public enum ImplementationMode {

    /**
     * 性能优先。
     */
    PERFORMANCE(0),

    /**
     * 兼容优先。
     */
    COMPATIBLE(1);

    /** 模式编码。 */
    public final int code;

    /**
     * Codes follow declaration order, so each code equals its ordinal.
     */
    ImplementationMode(int code) {
        this.code = code;
    }
}
