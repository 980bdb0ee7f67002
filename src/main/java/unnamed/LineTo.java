/*
 * Describes a straight path segment ending at the point (x, y), with value equality and hashing on
 * both coordinates.
 */
package unnamed;

public final class LineTo extends PathSegment {
    public final float x;
    public final float y;

    public LineTo(float x, float y) {
        super(3);
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LineTo)) return false;
        LineTo that = (LineTo) other;
        // Float.compare treats NaN as equal to NaN and tells 0.0f apart from -0.0f, unlike ==,
        // which keeps equals consistent with Float.hashCode.
        if (Float.compare(this.x, that.x) != 0) return false;
        if (Float.compare(this.y, that.y) != 0) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int h1 = Float.hashCode(this.x);
        int h2 = Float.hashCode(this.y);
        return h2 + h1 * 31;
    }

    @Override
    public final String toString() {
        float x = this.x;
        float y = this.y;
        StringBuilder sb = new StringBuilder("LineTo(x=");
        sb.append(x);
        sb.append(", y=");
        return CommonUtils.appendFloatChar(sb, y, ')');
    }
}
