// Stand-in: a small cover-flow widget written for this project in place of the outside library
// that no registry here serves. Only the members the app calls: a Gallery whose unselected items
// are drawn with the given alpha, scale (pivot at scaleDownGravity of the height), saturation and
// a rotation of up to maxRotation degrees that grows over actionDistance pixels from the centre.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class FancyCoverFlow extends Gallery {
    private float unselectedAlpha = 1.0f;
    private float unselectedSaturation = 1.0f;
    private float unselectedScale = 1.0f;
    private float scaleDownGravity = 0.5f;
    private int maxRotation = 0;
    private int actionDistance = Integer.MAX_VALUE;
    private final Camera camera = new Camera();
    private final Paint saturationPaint = new Paint();

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    @Override
    public void setUnselectedAlpha(float unselectedAlpha) {
        this.unselectedAlpha = unselectedAlpha;
    }

    public void setUnselectedSaturation(float unselectedSaturation) {
        this.unselectedSaturation = unselectedSaturation;
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(unselectedSaturation);
        saturationPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    public void setUnselectedScale(float unselectedScale) {
        this.unselectedScale = unselectedScale;
    }

    public void setScaleDownGravity(float scaleDownGravity) {
        this.scaleDownGravity = scaleDownGravity;
    }

    public void setMaxRotation(int maxRotation) {
        this.maxRotation = maxRotation;
    }

    public void setActionDistance(int actionDistance) {
        this.actionDistance = actionDistance;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        t.clear();
        if (child == getSelectedView()) {
            return true;
        }
        int offset = child.getLeft() + child.getWidth() / 2 - getWidth() / 2;
        float rotation = -maxRotation * Math.max(-1.0f, Math.min(1.0f, (float) offset / actionDistance));
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(rotation);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-child.getWidth() / 2.0f, -child.getHeight() * scaleDownGravity);
        matrix.postScale(unselectedScale, unselectedScale);
        matrix.postTranslate(child.getWidth() / 2.0f, child.getHeight() * scaleDownGravity);
        // In this stub, alpha and scale take their full unselected values on every child except
        // the selected one, however far it is from the centre, while FancyCoverFlow itself blends
        // them in by the child's distance from the centre over actionDistance.
        t.setAlpha(unselectedAlpha);
        t.setTransformationType(Transformation.TYPE_BOTH);
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Saturation is also all or nothing here, while FancyCoverFlow grades it by distance in
        // the same way as alpha and scale.
        if (child == getSelectedView() || unselectedSaturation == 1.0f) {
            return super.drawChild(canvas, child, drawingTime);
        }
        int count = canvas.saveLayer(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), saturationPaint);
        boolean invalidated = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(count);
        return invalidated;
    }

    public static class LayoutParams extends Gallery.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
