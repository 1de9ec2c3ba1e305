/*
 * Draws a node as a circle at its current position plus a straight line from its start to its end
 * position, drawn with a separate dashed paint.
 */
package me.disconnect.pro.ux.tracking;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

public class UnsecureNode extends Node {

    private Paint mDashedLinePaint;

    public UnsecureNode(int aInnerRadius, int aMaxLength, double aAngle, Paint aNodePaint, Paint aDashedLinePaint) {
        super(aInnerRadius, aMaxLength, aAngle, aNodePaint);
        mDashedLinePaint = aDashedLinePaint;
    }

    @Override
    public void drawNode(Canvas aCanvas, Point aCurrentPosition, Point aStartPosition, Point aEndPosition) {
        // The circle uses the inherited mLinePaint and CIRCLE_RADIUS; the line below uses the
        // paint given to the constructor.
        aCanvas.drawCircle(aCurrentPosition.x, aCurrentPosition.y, CIRCLE_RADIUS, mLinePaint);
        final Path line = new Path();
        line.moveTo(aStartPosition.x, aStartPosition.y);
        line.lineTo(aEndPosition.x, aEndPosition.y);
        aCanvas.drawPath(line, mDashedLinePaint);
    }
}
