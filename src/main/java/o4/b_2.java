package o4;

import com.google.zxing.common.BitMatrix;

/** zxing's {@link BitMatrix} (final) under its R8 name: H = width, I = height, b = get. */
public final class b_2 {
    public final BitMatrix matrix;
    public final int H;
    public final int I;

    public b_2(BitMatrix matrix) {
        this.matrix = matrix;
        this.H = matrix.getWidth();
        this.I = matrix.getHeight();
    }

    public boolean b(int x, int y) {
        return matrix.get(x, y);
    }
}
