package j4;

import com.google.zxing.ResultPoint;

/** zxing's {@link ResultPoint} under its R8 name, with x and y as the fields a and b. */
public final class p_2 extends ResultPoint {
    public final float a;
    public final float b;

    public p_2(float x, float y) {
        super(x, y);
        this.a = x;
        this.b = y;
    }
}
