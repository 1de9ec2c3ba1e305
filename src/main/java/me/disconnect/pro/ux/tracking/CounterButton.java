package me.disconnect.pro.ux.tracking;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import me.disconnect.pro.R;

/**
 * A View which draws a counter inside a circle, with an arc showing the progress of the count.
 */
public class CounterButton extends View {

    /**
     * Each increment sweeps STEP_ANGLE = 360 / 20 = 18 degrees, so 20 increments close the ring.
     * Higher counts still draw a full ring, because drawArc draws the whole oval once the sweep
     * reaches 360, while the text keeps counting.
     */
    private static final int MAX_NUMBER_STEPS = 20;
    // represent the angle between each step of the progress
    private static final float STEP_ANGLE = ((float)360 / MAX_NUMBER_STEPS);
    private static final float DEFAULT_LINE_WIDTH = 3.0f;
    private static final float PROGRESS_DEFAULT_LINE_WIDTH = 3.0f;

    private Paint mPaint;
    private Paint mTextPaint;
    private Paint mProgressPaint;
    private float mLineWidth;
    private float mProgressLineWidth;
    private int mValue;
    private float mTextY;
    private RectF mCircleRect;
    private int mWidth;

    /**
     * {@inheritDoc}
     */
    public CounterButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * {@inheritDoc}
     */
    public CounterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedAttributes = context.obtainStyledAttributes(attrs, R.styleable.CounterButton, 0, 0);
        // The defaults are returned unconverted, so they are raw pixels.
        mLineWidth = typedAttributes.getDimension(R.styleable.CounterButton_counterLineWidth, DEFAULT_LINE_WIDTH);
        mProgressLineWidth = typedAttributes.getDimension(R.styleable.CounterButton_counterProgressLineWidth, PROGRESS_DEFAULT_LINE_WIDTH);
        typedAttributes.recycle();

        init();
    }

    /**
     * Initilise the properties of the view and it's components.
     */
    private void init() {

        // Initial Value of the Button
        mValue = 0;

        // Just set a transparent value to the background of this my custom view
        setBackgroundColor(Color.TRANSPARENT);

        // Both stroke paints exist only when mLineWidth > 0. onDraw checks the same condition
        // before using them, so they are never drawn while null.
        if (mLineWidth > 0) {
            // Instantiate and configure the properties of the outer circle
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(mLineWidth);
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);

            // Instantiate and configure the properties of the progress arc drawn part
            mProgressPaint = new Paint();
            mProgressPaint.setAntiAlias(true);
            mProgressPaint.setStrokeWidth(mProgressLineWidth);
            mProgressPaint.setColor(Color.WHITE);
            mProgressPaint.setStyle(Paint.Style.STROKE);
            mProgressPaint.setStrokeJoin(Paint.Join.ROUND);
        }

        // Instantiate and configure the properties of the text part
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.WHITE);
    }

    /**
     * Increments the value of the drawn text as well as the progress shown.
     */
    public void increment() {
        mValue++;
        invalidate();
    }

    /**
     * Resets the text contained within the circle to it's default value of 0 as well as
     * undraw the arc associated to the value contained.
     */
    public void reset() {
        mValue = 0;
        invalidate();
    }

    /**
     * Draws the indicators of progression
     * @param canvas Canvas object to which the outlines of the view will be drawn to.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The centre is half the width on both axes, which relies on onMeasure making the view
        // square.
        int size = mWidth / 2;
        if (mLineWidth > 0) {
            // The radius is inset by half the progress stroke, so the outline sits on the same
            // circle as the arc in mCircleRect.
            canvas.drawCircle(size, size, size - mProgressLineWidth/2, mPaint);
            // -90 starts the arc at twelve o'clock and it sweeps clockwise. For example, a value
            // of 5 gives 5 * 18 = 90 degrees, a quarter ring.
            canvas.drawArc(mCircleRect, -90.0f, STEP_ANGLE * mValue, false, mProgressPaint);
        }
        canvas.drawText(String.valueOf(mValue), size, mTextY, mTextPaint);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;

        float progressPadding = mProgressLineWidth/2;
        // The rect is inset by half the stroke so the arc stays inside the bounds. With w = 100
        // and a stroke of 3 it spans 1.5 to 98.5. Width is used for both axes.
        mCircleRect = new RectF(progressPadding, progressPadding,
                w -progressPadding, w -progressPadding);
        mTextPaint.setTextSize((float) (mWidth * 0.4));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative, so this centres the glyphs vertically. With w = 100, ascent -30 and
        // descent 8, the baseline is (100 + 30 - 8) / 2 = 61.
        mTextY = (mWidth - fm.ascent - fm.descent) / 2;
    }

    /** {@inheritDoc} */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int widthWithoutPadding = width - getPaddingLeft() - getPaddingRight();
        int heigthWithoutPadding = height - getPaddingTop() - getPaddingBottom();

        int size = 0;
        // The smaller content side wins. With 200x120 and 10 padding on each side, the content is
        // 180x100, so the view measures 120x120.
        if (widthWithoutPadding > heigthWithoutPadding) {
            size = heigthWithoutPadding;
        } else {
            size = widthWithoutPadding;
        }

        setMeasuredDimension(size + getPaddingLeft() + getPaddingRight(), size + getPaddingTop() + getPaddingBottom());
    }
}
