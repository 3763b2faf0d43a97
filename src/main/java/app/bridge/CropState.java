/*
 * Immutable holder for five crop floats: a scale and an origin per axis, plus a composite aspect.
 * PlayerBridgeTask builds one only when the page reports a scale above 1.001 on some axis.
 * Equality and hashing follow Float.compare semantics on every field.
 */
package app.bridge;

public final class CropState {
    public final float scaleX, scaleY, originX, originY, compositeAspect;
    public CropState(float scaleX, float scaleY, float originX, float originY, float compositeAspect) {
        this.scaleX = scaleX; this.scaleY = scaleY;
        this.originX = originX; this.originY = originY;
        this.compositeAspect = compositeAspect;
    }
    /**
     * Float.compare treats two NaN values as equal and treats 0.0f and -0.0f as different, unlike
     * ==, so instances that compare equal here also hash alike below.
     */
    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CropState o)) return false;
        if (Float.compare(scaleX, o.scaleX) != 0) return false;
        if (Float.compare(scaleY, o.scaleY) != 0) return false;
        if (Float.compare(originX, o.originX) != 0) return false;
        if (Float.compare(originY, o.originY) != 0) return false;
        if (Float.compare(compositeAspect, o.compositeAspect) != 0) return false;
        return true;
    }
    @Override public int hashCode() {
        // Folds Float.hashCode of each field with a 31 multiplier, in the same order equals
        // compares them.
        int r = Float.hashCode(scaleX); r = r * 31 + Float.hashCode(scaleY); r = r * 31 + Float.hashCode(originX); r = r * 31 + Float.hashCode(originY); r = r * 31 + Float.hashCode(compositeAspect); return r;
    }
    @Override public String toString() {
        return "CropState(scaleX=" + scaleX + ", scaleY=" + scaleY + ", originX=" + originX + ", originY=" + originY + ", compositeAspect=" + compositeAspect + ")";
    }
}
