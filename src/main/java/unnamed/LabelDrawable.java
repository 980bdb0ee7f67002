/*
 * Shape-backed drawable that draws a centered text label, sized from its text and padding, scaled
 * around a pivot and shifted sideways to stay within anchorBounds. draw applies the scale and
 * shift, lets the shape draw, then draws the text vertically centered using font metrics. When
 * hasShape is set, each bounds change rebuilds the shape model. The rebuild uses a corner size and
 * a clamped offset derived from the same shift.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

public final class LabelDrawable extends ShapeBaseDrawable implements TextDelegate {
    public final Context context;
    public CharSequence text;
    public final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    public boolean hasShape;
    public int horizontalPadding;
    public int minWidth;
    public int minHeight;
    public int edgeMargin;
    public int anchorOffset;
    public int cornerRadius;
    /**
     * Scale factors are applied in draw around the horizontal center and a vertical point at
     * pivotY of the height, where 0.5 is the middle.
     */
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public final TextHelper textHelper = new TextHelper(this);
    public final StateCallback stateCallback = new StateCallback(1, this);
    public float pivotY = 0.5f;
    /**
     * Text alpha in 0..1, converted to 0..255 in draw and applied only when a text appearance is
     * set.
     */
    public float alpha = 1.0f;
    /**
     * Bounds the label should stay within; computeShiftX measures overflow against them.
     */
    public final Rect anchorBounds = new Rect();

    public LabelDrawable(Context context, int i) {
        super(context, null, 0, i);
        this.context = context;
        float f = context.getResources().getDisplayMetrics().density;
        TextPaint textPaint = this.textHelper.textPaint;
        textPaint.density = f;
        // Center alignment makes the x passed to drawText the middle of the text, which is why
        // draw passes bounds.centerX().
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.save();
        // Upward translation of (sqrt 2 − 1) × cornerRadius; for example, cornerRadius 10 gives
        // about −4.14 px.
        float f = -((float) (Math.sqrt(2.0d) * this.cornerRadius - this.cornerRadius));
        float f2 = this.scaleX;
        float f3 = this.scaleY;
        float f4 = getBounds().left;
        float fWidth = (getBounds().width() * 0.5f) + f4;
        float f5 = getBounds().top;
        canvas.scale(f2, f3, fWidth, (getBounds().height() * this.pivotY) + f5);
        canvas.translate(computeShiftX(), f);
        super.draw(canvas);
        if (this.text != null) {
            Rect bounds = getBounds();
            float fCenterY = bounds.centerY();
            TextHelper textHelper = this.textHelper;
            TextPaint textPaint = textHelper.textPaint;
            Paint.FontMetrics fontMetrics = this.fontMetrics;
            textPaint.getFontMetrics(fontMetrics);
            // Baseline that centers the glyphs vertically: centerY minus the midpoint of ascent,
            // which is negative, and descent. For example, centerY 50, ascent −20 and descent 6
            // give 50 − (−7) = 57.
            int fHypot = (int) (fCenterY - ((fontMetrics.descent + fontMetrics.ascent) / 2.0f));
            if (textHelper.appearance != null) {
                // The appearance is reapplied on every draw using the current drawable state, and
                // alpha is set after it.
                textPaint.drawableState = getState();
                TextAppearanceRef textAppearanceRef = textHelper.appearance;
                TextPaint textPaint2 = textHelper.textPaint;
                textAppearanceRef.applyTo(this.context, textPaint2, textHelper.typeface);
                textPaint.setAlpha((int) (this.alpha * 255.0f));
            }
            CharSequence charSequence = this.text;
            canvas.drawText(charSequence, 0, charSequence.length(), bounds.centerX(), fHypot, textPaint);
        }
        canvas.restore();
    }

    @Override
    public final int getIntrinsicHeight() {
        // The height is at least the text size and at least minHeight.
        return (int) Math.max(this.textHelper.textPaint.getTextSize(), this.minHeight);
    }

    @Override
    public final int getIntrinsicWidth() {
        float f = this.horizontalPadding * 2;
        CharSequence charSequence = this.text;
        // Padding on both sides plus the measured text width, floored at minWidth, with null text
        // counting as zero width. For example, padding 8, text 30 px and minWidth 40 give 46.
        return (int) Math.max(f + (charSequence == null ? 0.0f : this.textHelper.measureText(charSequence.toString())), this.minWidth);
    }

    @Override
    public final void onBoundsChange(Rect rect) {
        super.onBoundsChange(rect);
        if (this.hasShape) {
            ShapeBuilder shapeBuilderBuilder = this.drawableState.shapeAppearanceModel.toBuilder();
            // Rebuilt on every bounds change because the shift depends on getBounds().
            shapeBuilderBuilder.shapeModel = createShapeModel();
            setShapeAppearanceModel(shapeBuilderBuilder.build());
        }
    }

    // Horizontal shift that keeps the label within the anchor bounds.
    public final float computeShiftX() {
        Rect rect = this.anchorBounds;
        int shift;
        // A negative right value means the label's right edge plus margin and offset passes the
        // anchor's right, so the label shifts left by that amount. For example, anchor right 100,
        // bounds right 95, margin 8 and offset 0 give −3.
        if (rect.right - getBounds().right - this.edgeMargin - this.anchorOffset < 0) {
            shift = rect.right - getBounds().right - this.edgeMargin - this.anchorOffset;
        } else {
            // Otherwise a positive left value shifts the label right by that amount; zero or
            // negative means no shift.
            if (rect.left - getBounds().left - this.edgeMargin + this.anchorOffset <= 0) {
                return 0.0f;
            }
            shift = rect.left - getBounds().left - this.edgeMargin + this.anchorOffset;
        }
        return shift;
    }

    public final ShapeModel createShapeModel() {
        float fComputeShiftX = -computeShiftX();
        // Half of the width left after a sqrt 2 × cornerRadius span; the negated shift is clamped
        // to ± this value. For example, width 40 and radius 10 give ≈ 12.93, so a shift of 20
        // becomes −12.93.
        float fWidth = (float) (getBounds().width() - (Math.sqrt(2.0d) * this.cornerRadius)) / 2.0f;
        return new ShapeModel(new CornerSize(this.cornerRadius), Math.min(Math.max(fComputeShiftX, -fWidth), fWidth));
    }
}
