/*
 * Supplies a float metric computed from the owner's current layout info each time it is invoked;
 * kind selects the formula. Kinds 0 and 1 encode primary and secondary as primary*500+secondary,
 * and kind 1 adds 100 when flipped. Any other kind takes one axis size from the packed metrics.
 */
package unnamed;

public final class LayoutMetricSupplier implements Function0 {
    public final int kind;
    public final LayoutHost owner;

    public LayoutMetricSupplier(LayoutHost owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        LayoutHost owner = this.owner;
        switch (kind) {
            case 0:
                LayoutInfo placed = owner.state.info;
                // Example: primary 2, secondary 3 gives 1003.0; kind 1 gives 1103.0 for the same
                // values when flipped.
                return Float.valueOf((placed.getPrimary() * 500) + placed.getSecondary());
            case 1:
                LayoutInfo placed2 = owner.state.info;
                int primary = placed2.getPrimary();
                int secondary = placed2.getSecondary();
                boolean isFlipped = placed2.isFlipped();
                float f = (float) ((primary * 500) + secondary);
                if (isFlipped) {
                    f += 100.0f;
                }
                return Float.valueOf(f);
            default:
                LayoutInfo placed3 = owner.state.info;
                // The packed value holds the two axis sizes; pick the one along the orientation.
                int packed = (int) (placed3.getMetrics().orientation == Orientation.Vertical ? placed3.getMetrics().getPacked() & 4294967295L : placed3.getMetrics().getPacked() >> 32);
                LayoutInfo info = owner.state.info;
                // Vertical takes the low 32 bits, otherwise the high 32 bits. With size 600,
                // offsetStart 10 and padding 4, the result is 600 - (-10 + 4) = 606.
                return Float.valueOf(packed - (-info.getMetrics().offsetStart + info.getMetrics().padding));
        }
    }
}
