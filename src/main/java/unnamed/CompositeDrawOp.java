/*
 * Shadow drawing step that runs a list of ShadowOperation steps in list order on one canvas.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;

public final class CompositeDrawOp extends ShadowOperation {
    public final Matrix matrix;

    public final ArrayList drawables;

    public CompositeDrawOp(ArrayList drawables, Matrix matrix) {
        super();
        this.drawables = drawables;
        this.matrix = matrix;
    }

    @Override
    public final void draw(Matrix parentMatrix, ShadowPainter paint, int alpha, Canvas canvas) {
        // Each child receives this op's own matrix in place of parentMatrix; paint, alpha and
        // canvas are passed on as given.
        for (Object obj : drawables) {
            ShadowOperation operation = (ShadowOperation) obj;
            operation.draw(matrix, paint, alpha, canvas);
        }
    }
}
