/*
 * Holds camera output geometry in public mutable fields and turns it into Android Matrix objects.
 * getTransform maps the crop rect onto a destination rect derived from preview size, scale type
 * and layout direction. getPreviewRect and getInverseTransform build on getTransform; the latter
 * also applies the surface matrix first and normalizes to the 0..1 range. The matrix methods check
 * isTransformReady first, so cropRect and sourceSize must be set before any of them is called.
 */
package app.camera.preview;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import androidx.camera.core.impl.utils.CameraOrientationUtil;

import camerautil.StateChecks;
import camerautil.TransformMath;

import runtime.KotlinUtils;

/** 相机输出到 PreviewView 画面之间的坐标转换。 */
public final class PreviewTransform {
    /**
     * Orientation in degrees; 90 or 270 swaps crop width and height in getRotatedCropSize and
     * moves the mirror flip to the y axis.
     */
    public int sensorOrientation;
    public boolean sensorFlipped;
    public boolean mirrored;
    public Size sourceSize;
    public Rect cropRect;
    public Matrix surfaceMatrix;
    /**
     * Passed to surfaceRotationToDegrees, so it holds a surface rotation value. With sensorFlipped
     * set, -1 makes isTransformReady false.
     */
    public int rotationDegrees;
    public PreviewScaleType scaleType;

    /** 求输出到预览画面的变换矩阵。 */
    public final Matrix getTransform(int layoutDirection, Size previewSize) {
        StateChecks.checkState(null, isTransformReady());
        RectF destRect;
        // When the preview and the rotated crop have the same aspect ratio, the crop fills the
        // whole preview; otherwise a fitted or filled destination rect is computed below.
        if (TransformMath.isAspectRatioMatching(previewSize, true, getRotatedCropSize())) {
            destRect = new RectF(0.0f, 0.0f, previewSize.getWidth(), previewSize.getHeight());
        } else {
            RectF srcRect = new RectF(0.0f, 0.0f, previewSize.getWidth(), previewSize.getHeight());
            Size rotatedCropSize = getRotatedCropSize();
            RectF effectiveSrcRect = new RectF(0.0f, 0.0f, rotatedCropSize.getWidth(), rotatedCropSize.getHeight());
            Matrix rectMatrix = new Matrix();
            PreviewScaleType currentScaleType = this.scaleType;
            Matrix.ScaleToFit scaleToFit;
            // Each alignment appears twice among ordinals 0 to 5, so this switch picks only START,
            // CENTER or END. Whether the rect fills or fits the preview is decided by the FIT_*
            // check below.
            switch (currentScaleType.ordinal()) {
                case 0:
                    scaleToFit = Matrix.ScaleToFit.START;
                    break;
                case 1:
                    scaleToFit = Matrix.ScaleToFit.CENTER;
                    break;
                case 2:
                    scaleToFit = Matrix.ScaleToFit.END;
                    break;
                case 3:
                    scaleToFit = Matrix.ScaleToFit.START;
                    break;
                case 4:
                    scaleToFit = Matrix.ScaleToFit.CENTER;
                    break;
                case 5:
                    scaleToFit = Matrix.ScaleToFit.END;
                    break;
                default:
                    KotlinUtils.logWarning("PreviewTransform", "Unexpected crop rect: " + currentScaleType);
                    scaleToFit = Matrix.ScaleToFit.FILL;
                    break;
            }
            // Non-FIT types map preview onto crop and invert, which covers the preview and
            // overflows one axis. Example: preview 1000x1000 and crop 1920x1080 with CENTER give
            // scale 1.08, inverted, so the crop maps to x -388.9..1388.9 and y 0..1000. FIT types
            // map crop into preview directly, which keeps the whole crop visible.
            if (currentScaleType != PreviewScaleType.FIT_CENTER && currentScaleType != PreviewScaleType.FIT_START
                    && currentScaleType != PreviewScaleType.FIT_END) {
                rectMatrix.setRectToRect(srcRect, effectiveSrcRect, scaleToFit);
                rectMatrix.invert(rectMatrix);
            } else {
                rectMatrix.setRectToRect(effectiveSrcRect, srcRect, scaleToFit);
            }
            rectMatrix.mapRect(effectiveSrcRect);
            if (layoutDirection == 1) {
                // 从右到左布局时水平翻转目标区域
                float halfWidth = previewSize.getWidth() / 2.0F;
                // halfWidth doubled is the preview width, so the mirrored rect is left' = width -
                // right and right' = width - left.
                float width = halfWidth + halfWidth;
                destRect = new RectF(width - effectiveSrcRect.right, effectiveSrcRect.top, width - effectiveSrcRect.left, effectiveSrcRect.bottom);
            } else {
                destRect = effectiveSrcRect;
            }
        }
        RectF cropRectF = new RectF(cropRect);
        Matrix mat = TransformMath.rectToRectMatrix(sensorOrientation, cropRectF, destRect, false);
        // 需要镜像时以裁剪区域中心补一次翻转
        if (mirrored && sensorFlipped) {
            // After a 90 or 270 rotation the crop's horizontal axis is vertical on screen, so the
            // pre-rotation flip scales y instead of x.
            if (TransformMath.is90or270(sensorOrientation)) {
                mat.preScale(1.0f, -1.0f, cropRect.centerX(), cropRect.centerY());
            } else {
                mat.preScale(-1.0f, 1.0f, cropRect.centerX(), cropRect.centerY());
            }
        }
        return mat;
    }

    /** 求源尺寸内按旋转角度的变换矩阵。 */
    public final Matrix getSensorTransform() {
        RectF natural;
        StateChecks.checkState(null, isTransformReady());
        natural = new RectF(0.0F, 0.0F, sourceSize.getWidth(), sourceSize.getHeight());
        // 未翻转时用传感器角度，否则用目标旋转对应角度的反向
        int angle = (!sensorFlipped) ? sensorOrientation : -CameraOrientationUtil.surfaceRotationToDegrees(rotationDegrees);
        return TransformMath.rectToRectMatrix(angle, natural, natural, false);
    }

    /** 求源尺寸矩形映射到预览画面后的位置。 */
    public final RectF getPreviewRect(int layoutDirection, Size previewSize) {
        StateChecks.checkState(null, isTransformReady());
        Matrix mat = getTransform(layoutDirection, previewSize);
        // The whole source rect is mapped, not only the crop, so the result can extend past the
        // preview bounds where the crop cuts the source.
        RectF rect = new RectF(0.0F, 0.0F, sourceSize.getWidth(), sourceSize.getHeight());
        mat.mapRect(rect);
        return rect;
    }

    /** 求视图坐标到归一化坐标的反变换矩阵；参数未就绪时返回 null。 */
    public final Matrix getInverseTransform(int layoutDirection, Rect viewSize, Size sizeWithViewportRatio) {
        if (!isTransformReady()) {
            return null;
        }
        Matrix passthrough = new Matrix();
        Matrix mat = null;
        if (isTransformReady()) {
            // The surface matrix is applied first and the preview transform second; inverting the
            // product takes view coordinates back through both.
            mat = new Matrix(surfaceMatrix);
            mat.postConcat(getTransform(layoutDirection, sizeWithViewportRatio));
        }
        mat.invert(passthrough);
        Matrix scale = new Matrix();
        // The inverse gives surface coordinates, so they are divided by the source size: on a
        // 1920-pixel-wide surface, x 960 becomes 0.5.
        scale.setRectToRect(new RectF(0.0F, 0.0F, sourceSize.getWidth(), sourceSize.getHeight()),
                new RectF(0.0F, 0.0F, 1.0F, 1.0F), Matrix.ScaleToFit.FILL);
        passthrough.postConcat(scale);
        return passthrough;
    }

    /**
     * Crop size as it looks after sensor rotation: a 1920x1080 crop with orientation 90 yields
     * 1080x1920. It needs cropRect to be set.
     */
    public final Size getRotatedCropSize() {
        return TransformMath.is90or270(sensorOrientation) ? new Size(cropRect.height(), cropRect.width())
                : new Size(cropRect.width(), cropRect.height());
    }

    public final boolean isTransformReady() {
        // Only a flipped sensor needs a rotation other than -1, because only then does
        // getSensorTransform convert that rotation to degrees.
        boolean isPassthroughSafe = (!sensorFlipped || rotationDegrees != -1);
        return cropRect != null && sourceSize != null && isPassthroughSafe;
    }
}
