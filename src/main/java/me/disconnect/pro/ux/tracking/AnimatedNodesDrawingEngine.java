/*
 * Computes the geometry and paints for the node diagram and draws one frame of it on a canvas
 * supplied by the caller. setWidth and setHeight set the centre and derive every radius from the
 * smaller side. Only after sizing does renderDrawing also draw the progress ring, shield and
 * background. updateState advances the progress shimmer and, while progress shows, the spin of
 * each node. renderDrawing then draws the circles, the nodes, the ring from an offscreen bitmap,
 * the shield and the background, in that order.
 */
package me.disconnect.pro.ux.tracking;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.disconnect.pro.R;

public class AnimatedNodesDrawingEngine {

    /**
     * Radii as fractions of the outer circle radius, applied in setSizes.
     */
    private static final float CENTRE_CIRCLE_RATIO = 0.03f;
    private static final float INNER_CIRCLE_RATIO = 0.75f;
    private static final float NODE_CIRCLE_RATIO = 0.6f;
    private static final float OUTER_CIRCLE_RATIO = 0.95f;
    private static final float INNER_RADIUS_RATIO = 0.08f;
    private int mProgressOuterRadius;
    private int mProgressInnerRadius;
    private int mCentreCircleRadius;
    private int mOuterCircleRadius;
    private int mNodeCircleRadius;
    private int mInnerCircleRadius;
    private static final float DEFAULT_LINE_WIDTH = 6;
    /**
     * Negative, so mAngleSpin decreases by this much on each update while progress shows.
     */
    private static final double ROTATE_SPEED = -0.02617993877991494;
    // The render thread iterates the nodes while the UI thread adds and clears them.
    private List<Node> mNodes = new CopyOnWriteArrayList<Node>();

    private Paint mLinePaint;
    private Paint mNodePaint;
    private Paint mUnsecureNodePaint;
    private Paint mBlockedNodePaint;
    private Paint mProgressCirclePaint;
    private Paint mCutOutPaint;
    private Paint mFilledShapePaint;


    private float mLineStrokeWidth;
    private int mWhiteColor;
    private int mStoppedCircleColor;
    private double mAngleSpin;
    private View mView;
    private int mWidth;
    private int mHeight;
    private Point mCentre;
    private Bitmap mCutOutBitmap;
    private Canvas mCutOutCanvas;
    private float mProgressHeight;
    private boolean mShowProgress;
    private int mProgressCircleColor;
    private int mBlockedNodeColor;
    private Drawable mProtectionShield;
    private Drawable mNodesBackground;
    private boolean mShowProtectionShield;

    public AnimatedNodesDrawingEngine(View aView, TypedArray aAttributes) {
        mView = aView;

        // Line width falls back to 6 when the attribute is absent; the stopped circle colour falls
        // back to 0.
        mLineStrokeWidth = aAttributes.getDimension(R.styleable.AnimatedNodesView_lineWidth, DEFAULT_LINE_WIDTH);
        mStoppedCircleColor = aAttributes.getColor(R.styleable.AnimatedNodesView_stoppedCircleColor, 0);
        mWhiteColor = aView.getResources().getColor(R.color.white_lines);
        mProgressCircleColor = aView.getResources().getColor(R.color.progress_background_color);
        mBlockedNodeColor = aView.getResources().getColor(R.color.tracker_blocked_nodes_color);

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(mLineStrokeWidth);
        mLinePaint.setColor(mWhiteColor);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);

        // The node, filled, unsecure and blocked paints copy the line paint and change only the
        // style, dash or colour.
        mNodePaint = new Paint(mLinePaint);

        mFilledShapePaint = new Paint(mLinePaint);
        mFilledShapePaint.setStyle(Paint.Style.FILL);

        mUnsecureNodePaint = new Paint(mLinePaint);
        mUnsecureNodePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        mBlockedNodePaint = new Paint(mLinePaint);
        mBlockedNodePaint.setColor(mBlockedNodeColor);

        mCutOutPaint = new Paint();
        mCutOutPaint.setAntiAlias(true);
        // CLEAR erases whatever it draws over, and is used to punch the inner hole out of the
        // progress ring.
        mCutOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mProgressCirclePaint = new Paint();
        mProgressCirclePaint.setStyle(Paint.Style.FILL);
        mProgressCirclePaint.setAntiAlias(true);

        mCentre = new Point(0, 0);
        // Large placeholder radius used until setSizes runs.
        mOuterCircleRadius = 10000;

        mProgressHeight = 0;

        mProtectionShield = mView.getResources().getDrawable(R.drawable.protection_shield);
        mNodesBackground = mView.getResources().getDrawable(R.drawable.node_background);
    }

    public void onDestroy() {
        mLinePaint = null;
        mNodePaint = null;
    }

    public void setWidth(int aWidth) {
        mWidth = aWidth;
        mCentre.x = aWidth / 2;
        setSizes();
    }

    public void setHeight(int aHeight) {
        mHeight = aHeight;
        mCentre.y = aHeight / 2;
        setSizes();
    }

    private void setSizes() {
        if (mWidth < mHeight) {
            // The outer circle fits the smaller side, less half the stroke so the stroke stays
            // inside. Example: 400×600 with stroke 6 gives 197, then node 118, progress inner 147,
            // progress outer 187, inner 15 and centre 5.
            mOuterCircleRadius = mWidth / 2;
        } else {
            mOuterCircleRadius = mHeight / 2;
        }
        mOuterCircleRadius -= (int) (mLineStrokeWidth / 2);
        mNodeCircleRadius = (int) (mOuterCircleRadius * NODE_CIRCLE_RATIO);
        mProgressInnerRadius = (int) (mOuterCircleRadius * INNER_CIRCLE_RATIO);
        mProgressOuterRadius = (int) (mOuterCircleRadius * OUTER_CIRCLE_RATIO);
        mInnerCircleRadius = (int) (mOuterCircleRadius * INNER_RADIUS_RATIO);
        mCentreCircleRadius = (int) (mOuterCircleRadius * CENTRE_CIRCLE_RATIO);
        mProgressHeight = 1;

        // Existing nodes get the shared centre and the new node radius; they keep the inner radius
        // they were made with.
        for (Node node : mNodes) {
            node.mCentre = mCentre;
            node.mMaxLength = mNodeCircleRadius;
        }

        // A new offscreen bitmap and canvas for the progress ring are made on every size change.
        mCutOutBitmap = Bitmap.createBitmap(mWidth, mWidth, Bitmap.Config.ARGB_8888);
        mCutOutCanvas = new Canvas(mCutOutBitmap);

        // With the example radii, shieldWidth is 5 + 3 = 8, so the shield occupies a 16 px square
        // on the centre.
        int shieldWidth = mCentreCircleRadius + (int) (0.3 * (mInnerCircleRadius - mCentreCircleRadius));
        mProtectionShield.setBounds(mCentre.x - shieldWidth, mCentre.y - shieldWidth, mCentre.x + shieldWidth, mCentre.y + shieldWidth);

        // With the example radii, drop is (int)(157.6 - 118) = 39, so the background spans the
        // full width and is inset 39 px top and bottom.
        int drop = (int) (0.8 * mOuterCircleRadius - mNodeCircleRadius);
        mNodesBackground.setBounds(0, drop, mWidth, mHeight - drop);
    }

    public void addNode(double aAngle, boolean aBlockedNode, boolean aUnsecureNode) {
        Node newNode;
        if (aBlockedNode) {
            // Blocked takes priority over unsecure when both flags are set.
            newNode = new BlockedNode(mInnerCircleRadius, mNodeCircleRadius, aAngle, mBlockedNodePaint);
        } else if (aUnsecureNode) {
            newNode = new UnsecureNode(mInnerCircleRadius, mNodeCircleRadius, aAngle, mNodePaint, mUnsecureNodePaint);
        } else {
            newNode = new Node(mInnerCircleRadius, mNodeCircleRadius, aAngle, mNodePaint);
        }

        // The node holds the engine's own Point, so later changes to the centre move it too.
        newNode.mCentre = mCentre;
        mNodes.add(newNode);
    }

    public void clearNodes() {
        mNodes.clear();
    }

    public void updateState(double interpolator) {
        // The shimmer position steps down by 0.05 per call and wraps to 1 once below 0, so it
        // cycles about every 20 updates.
        mProgressHeight -= 0.05;
        if (mProgressHeight < 0) {
            mProgressHeight = 1.0f;
        }

        if (mShowProgress) {
            mAngleSpin += ROTATE_SPEED;
            for (Node node : mNodes) {
                node.updateState(interpolator, mAngleSpin);
            }
        }

        if (mShowProgress) {
            // Vertical gradient over the view height: flat progress colour down to
            // mProgressHeight, brightening to white over the next 0.05 of the height, then fading
            // back to the progress colour at the bottom, repeated past the ends.
            LinearGradient shader = new LinearGradient(0.0f, 0.0f, 0.0f, mHeight,
                    new int[] { mProgressCircleColor, mProgressCircleColor, Color.WHITE,  mProgressCircleColor },
                    new float[] { 0, mProgressHeight, mProgressHeight + 0.05f, 1 },
                    Shader.TileMode.REPEAT);
            mProgressCirclePaint.setShader(shader);
        } else {
            // With progress hidden, the ring is a flat stopped colour.
            mProgressCirclePaint.setShader(null);
            mProgressCirclePaint.setColor(mStoppedCircleColor);
        }
    }

    public void showProtectionShield(boolean aShowProtectionShield) {
        mShowProtectionShield = aShowProtectionShield;
    }

    public void renderDrawing(Canvas canvas) {

        canvas.drawCircle(mCentre.x,mCentre.y, mOuterCircleRadius, mLinePaint);
        canvas.drawCircle(mCentre.x,mCentre.y, mInnerCircleRadius, mLinePaint);
        if (!mShowProtectionShield) {
            canvas.drawCircle(mCentre.x, mCentre.y, mCentreCircleRadius, mFilledShapePaint);
        }
        for (Node node : mNodes) {
            node.renderNode(canvas);
        }

        // mCutOutCanvas exists only after a size has been set, so before that only the circles and
        // nodes are drawn.
        if (mCutOutCanvas != null) {
            createProgressCircle();
            Paint transparentpaint = new Paint();
            // Alpha 200 of 255 draws the ring bitmap partly transparent over the nodes.
            transparentpaint.setAlpha(200);
            canvas.drawBitmap(mCutOutBitmap, 0, 0, transparentpaint);
            if (mShowProtectionShield) {
                mProtectionShield.draw(canvas);
            }
            mNodesBackground.draw(canvas);
        }
    }

    private void createProgressCircle() {
        // The bitmap is cleared first, then the outer disc is filled and the inner disc erased,
        // leaving a ring between mProgressInnerRadius and mProgressOuterRadius.
        mCutOutCanvas.drawColor( 0, PorterDuff.Mode.CLEAR);
        mCutOutCanvas.drawARGB(0, 0, 0, 0);
        mCutOutCanvas.drawCircle(mCentre.x,mCentre.y, mProgressOuterRadius, mProgressCirclePaint);
        mCutOutCanvas.drawCircle(mCentre.x,mCentre.y, mProgressInnerRadius, mCutOutPaint);
    }

    private int getDipsFromPixel(float pixels) {
        final float scale = mView.getResources().getDisplayMetrics().density;
        return (int) (pixels * scale + 0.5f);
    }

    public void showProgress(boolean aShowProgress) {
        mShowProgress = aShowProgress;
        // Calling updateState right away switches the progress paint without waiting for the
        // render loop.
        updateState(1.0);
    }
}
