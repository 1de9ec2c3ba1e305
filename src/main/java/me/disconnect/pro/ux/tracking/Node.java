package me.disconnect.pro.ux.tracking;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * This class defines the properties of the node's rendered on the random drawable canvas
 *
 */
public class Node {

    /**
     * Total Frames of Bounce effect for each circle/node
     */
    static final int TOTAL_BOUNCE = 15;

    /**
     * Radius of the drawn circle/node
     */
    static final int CIRCLE_RADIUS = 10;

    /**
     * Endpoint defined by a maximum length from the center point of the
     * canvas, at a given angle.
     */
    public int mMaxLength;
    /**
     * inner radius of each node, represents the length of the line connecting the centre location
     * and the node themselves
     */
    public int mInnerRadius;
    /**
     * Positions are offsets from this point. Until it is moved, nodes are drawn around the canvas
     * origin.
     */
    public Point mCentre = new Point(0, 0);
    public int mFrameCount;
    /**
     * Storage for rendered line and scaled properties so we don't have to
     * retrieve them over and over.
     */
    protected double mAngle, mSineValue, mCosineValue;
    protected int mLength;
    protected Paint mLinePaint;
    public boolean mBlocked;
    public boolean mUnsecure;

    public Node(int aInnerRadius, int aMaxLength, double aAngle, Paint aLinePaint) {

        mAngle = aAngle;
        mMaxLength = aMaxLength;
        mInnerRadius = aInnerRadius;
        mLinePaint = aLinePaint;
        // Sine and cosine stay 0 until the first updateState call, so every position collapses
        // onto mCentre before then.
        mLength = aInnerRadius;
    }

    /**
     * Advances the node by one frame: updates the direction of the node for the
     * given rotation and its current length from the centre.
     * <p/>
     * Side-effects: Changes the value of the current length and node frame indices
     *
     * @param aAngleRotate amount to rotate the angle of the node drawn
     */
    public void updateState(double interpolator, double aAngleRotate) {

        // Sine feeds x and cosine feeds y, so angle 0 points straight down the canvas and larger
        // angles turn towards +x.
        mSineValue = Math.sin(mAngle + aAngleRotate);
        mCosineValue = Math.cos(mAngle + aAngleRotate);

        // The count rises before the check, so frames 1 to 14 bounce and frame 15 onward sits at
        // mMaxLength. The count is never reset here.
        mFrameCount++;

        if (mFrameCount < TOTAL_BOUNCE) {
            // Still bouncing, length follows the bounce curve for this frame.
            mLength = mInnerRadius + calculateBounce(mFrameCount);
        } else {
            // Bounce complete, draw circle at final position;
            mLength = mMaxLength;
        }
    }

    /**
     * WIll draw the circle along with the line connecting to the centre location
     * which represents the radius
     *
     * @param canvas The canvas to be drawn on
     */
    public void renderNode(Canvas canvas) {

        // Get the endpoints for the circle and the connecting line at the current length
        Point currentPosition = getPosition(mLength);
        Point startPosition = getPosition(mInnerRadius);
        // The line stops CIRCLE_RADIUS short of the node's centre, so it ends at the circle's edge
        // instead of crossing it.
        Point endPosition = getPosition(mLength - CIRCLE_RADIUS);

        drawNode(canvas, currentPosition, startPosition, endPosition);
    }

    /**
     * Draw the node a given positions.
     */
    public void drawNode(Canvas aCanvas, Point aCurrentPosition, Point aStartPosition, Point aEndPosition) {
        // Draw the node circle and the line leading to it.
        aCanvas.drawCircle(aCurrentPosition.x, aCurrentPosition.y, CIRCLE_RADIUS, mLinePaint);
        aCanvas.drawLine(aStartPosition.x, aStartPosition.y, aEndPosition.x, aEndPosition.y, mLinePaint);
    }

    public Point getPosition(int aLength) {
        int X = mCentre.x + (int) (aLength * mSineValue);
        int Y = mCentre.y + (int) (aLength * mCosineValue);

        return new Point(X, Y);
    }

    /**
     * Returns the interpolated overshoot and bounce applied to the length for a
     * single node on a given frame.
     *
     * @param aFrameIndex index of the elastic frame
     * @return length for given frame
     */
    private int calculateBounce(int aFrameIndex) {

        // t runs from 1/15 to 14/15 and never reaches 0 or 1.
        float t = aFrameIndex / (float) TOTAL_BOUNCE;

        OvershootInterpolator overshoot = new OvershootInterpolator(4.0f);
        BounceInterpolator bounce = new BounceInterpolator();

        // Overshoot with tension 4 rises above 1, so the product can too. At t = 0.6 it is about
        // 0.83 * 1.32 ≈ 1.09, which briefly pushes the node past mMaxLength.
        float factor = bounce.getInterpolation(t) * overshoot.getInterpolation(t);

        // The cast truncates toward zero.
        return (int) ((mMaxLength - mInnerRadius) * factor);
    }

}
