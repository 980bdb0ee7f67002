/*
 * Fixed touch-bounds expansion of start 10, top 40, end 10 and bottom 40 dp, aware of layout
 * direction. Because every value is a constant and there are no fields, equals is true for any two
 * instances, hashCode is one constant, and toString always prints the same text.
 */
package unnamed;

public final class TouchBoundsExpansion {
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TouchBoundsExpansion)) return false;
        return DpUtil.sameDp(10.0f, 10.0f) && DpUtil.sameDp(40.0f, 40.0f) && DpUtil.sameDp(10.0f, 10.0f) && DpUtil.sameDp(40.0f, 40.0f);
    }

    @Override
    public final int hashCode() {
        // The hash is seeded with start, then combined with top, end and bottom in that order, and
        // ends by adding Boolean.hashCode(true), which is 1231.
        int result = Float.hashCode(10.0f) * 31;
        result = HashUtil.combineHash(result, 40.0f, 31);
        result = HashUtil.combineHash(result, 10.0f, 31);
        result = HashUtil.combineHash(result, 40.0f, 31);
        return result + Boolean.hashCode(true);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("DpTouchBoundsExpansion(start=");
        sb.append(DpUtil.toDpString(10.0f));
        sb.append(", top=");
        sb.append(DpUtil.toDpString(40.0f));
        sb.append(", end=");
        sb.append(DpUtil.toDpString(10.0f));
        sb.append(", bottom=");
        sb.append(DpUtil.toDpString(40.0f));
        sb.append(", isLayoutDirectionAware=");
        sb.append(true);
        sb.append(")");
        return sb.toString();
    }
}
