package j4;

/** zxing's NotFoundException (final) under its R8 name. */
public final class i_2 extends Exception {
    public static i_2 a() {
        return new i_2();
    }
}
