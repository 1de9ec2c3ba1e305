/*
 * Draws a blocked node as a circle at its current position with an X through it, plus a line from
 * its start to its end position, all in the one paint it was given.
 */
package me.disconnect.pro.ux.tracking;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

public class BlockedNode extends Node {

    private static final float APPROX_SIN_COS_PI_4 = 0.85f;
    private float mCrossLength = 8.5f;

    public BlockedNode(int aInnerRadius, int aMaxLength, double aAngle,
            Paint aLinePaint) {
        super(aInnerRadius, aMaxLength, aAngle, aLinePaint);
    }

    @Override
    public void drawNode(Canvas aCanvas, Point aCurrentPosition,
            Point aStartPosition, Point aEndPosition) {

        aCanvas.drawCircle(aCurrentPosition.x, aCurrentPosition.y, CIRCLE_RADIUS, mLinePaint);

        Path line = new Path();
        // mCrossLength is half the X's extent on each axis: both strokes run 8.5 px either side of
        // the position, 17 px across.
        line.moveTo(aCurrentPosition.x - mCrossLength, aCurrentPosition.y - mCrossLength);
        line.lineTo(aCurrentPosition.x + mCrossLength, aCurrentPosition.y + mCrossLength);
        line.moveTo(aCurrentPosition.x - mCrossLength, aCurrentPosition.y + mCrossLength);
        line.lineTo(aCurrentPosition.x + mCrossLength, aCurrentPosition.y - mCrossLength);
        aCanvas.drawPath(line, mLinePaint);

        aCanvas.drawLine(aStartPosition.x, aStartPosition.y, aEndPosition.x,
                aEndPosition.y, mLinePaint);
    }

}
