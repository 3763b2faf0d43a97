/*
 * Supplies four shared function objects that each turn a Number into a two-digit hex string;
 * invoke narrows the value to a byte and formatHex renders it. Every variant takes the same steps,
 * so the four instances give identical output for identical input.
 */
package app.bridge;

import runtime.Checks;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Formats a byte as two lowercase hex digits.
 */
public final class HexByteFormatter extends Lambda implements Function1 {
    /**
     * Selects a switch branch in both invoke and formatHex; values other than 0, 1 and 2 fall to
     * the default branch, which behaves the same.
     */
    public final int variant;
    public static final HexByteFormatter FORMATTER_0 = new HexByteFormatter(0);
    public static final HexByteFormatter FORMATTER_1 = new HexByteFormatter(1);
    public static final HexByteFormatter FORMATTER_2 = new HexByteFormatter(2);
    public static final HexByteFormatter FORMATTER_3 = new HexByteFormatter(3);

    public HexByteFormatter(int i) {
        super(1);
        this.variant = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                // byteValue keeps only the low eight bits, so an input of 300 becomes 44 and is
                // printed as 2c.
                return formatHex(((Number) obj).byteValue());
            case 1:
                return formatHex(((Number) obj).byteValue());
            case 2:
                return formatHex(((Number) obj).byteValue());
            default:
                return formatHex(((Number) obj).byteValue());
        }
    }

    public final String formatHex(byte b) {
        switch (this.variant) {
            case 0:
                // For a negative byte the formatter adds 256 before printing, so -1 gives ff and
                // -128 gives 80, never a minus sign.
                String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
                Checks.checkNotNullExpressionValue("format(...)", format);
                return format;
            case 1:
                String format2 = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
                Checks.checkNotNullExpressionValue("format(...)", format2);
                return format2;
            case 2:
                String format3 = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
                Checks.checkNotNullExpressionValue("format(...)", format3);
                return format3;
            default:
                String format4 = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
                Checks.checkNotNullExpressionValue("format(...)", format4);
                return format4;
        }
    }
}
