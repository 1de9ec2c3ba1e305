/*
 * Hosts the animated node diagram in a square TextureView and drives it from a background render
 * thread. UI-thread calls to add or clear nodes and to toggle the shield or progress go straight
 * to an AnimatedNodesDrawingEngine, and size changes pass the new width and height to it. When the
 * surface becomes available, a new RenderThread starts a loop that updates, draws and paces at
 * about one frame per 16 ms. When the surface is destroyed, that thread is stopped.
 */
package me.disconnect.pro.ux.tracking;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import me.disconnect.pro.R;

public class AnimatedNodeTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Target frame length in milliseconds; frames that finish early sleep out the rest.
     */
    private static final int FRAME_DURATION = 16;
    private RenderThread thread;
    private static final int MIN_FRAMES_PER_SECOND = 60;
    private AnimatedNodesDrawingEngine mDrawingEngine;
    private boolean mShowProgress;

    public AnimatedNodeTextureView(Context aContext, AttributeSet aAttrs) {
        this(aContext, aAttrs, 0);
    }

    public AnimatedNodeTextureView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);

        // Styled attributes are read from AnimatedNodesView and handed to the engine, which reads
        // its line width and stopped colour from them; they are then recycled.
        TypedArray attr = aContext.obtainStyledAttributes(aAttrs, R.styleable.AnimatedNodesView, 0, 0);
        init(attr);
        attr.recycle();
    }

    private void init(TypedArray aAttributes) {
        mDrawingEngine = new AnimatedNodesDrawingEngine(this, aAttributes);
        setSurfaceTextureListener(this);
        // Not opaque, so whatever is behind the view shows through the areas the engine leaves
        // clear.
        setOpaque(false);
    }

    public void addNode(double aAngle, boolean aBlocked, boolean aUnsecure) {
        mDrawingEngine.addNode(aAngle, aBlocked, aUnsecure);
    }

    public void clearNodes() {
        mDrawingEngine.clearNodes();
    }

    public void showProtectionShield(boolean aShowProtectionShield) {
        mDrawingEngine.showProtectionShield(aShowProtectionShield);
    }

    protected void onSizeChanged (int xNew, int yNew, int xOld, int yOld){
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        mDrawingEngine.setWidth(xNew);
        mDrawingEngine.setHeight(yNew);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int wid = getMeasuredWidth();
        int ht = getMeasuredHeight();
        // Shrinks the measured size to a square: the smaller of the width and height without
        // padding, with the padding added back. Example: 300×200 with 10 px padding on every side
        // gives 280 and 180, so the view is measured 200×200.
        int widNoPad = wid - this.getPaddingLeft() - this.getPaddingRight();
        int htNoPad = ht - this.getPaddingTop() - this.getPaddingBottom();
        int sizeNoPad = (widNoPad > htNoPad) ? htNoPad : widNoPad;
        this.setMeasuredDimension(getPaddingLeft() + sizeNoPad + getPaddingRight(), getPaddingTop() + sizeNoPad + getPaddingBottom());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A fresh thread is made each time the surface appears, since a stopped Thread cannot be
        // restarted.
        thread = new RenderThread(this);
        thread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d("TAG", "onSurfaceTextureDestroyed");
        if (thread != null) {
            // Only the render thread stops. The engine stays with the view, because the surface
            // can become available again and node, progress and size calls may still arrive.
            thread.stopRendering();
        }
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class RenderThread extends Thread {
        private volatile boolean running = true;
        private final TextureView textureView;

        private long startTime = 0;
        private long currentDuration = 0;
        private double interpolator = 1.0;
        int count = 0;

        public RenderThread(TextureView surface) {
            textureView = surface;
        }

        @Override
        public void run() {
            while (running && !isInterrupted()) {
                startTime = SystemClock.uptimeMillis();
                count++;

                // The engine gets the previous frame's length as a multiple of FRAME_DURATION,
                // starting at 1.0 on the first frame.
                mDrawingEngine.updateState(interpolator);

                Log.d("TAG", "lock canvas " + count);
                Canvas canvas = textureView.lockCanvas();
                // Drawing errors are printed rather than ending the loop, and the canvas is
                // unlocked in finally so the next lockCanvas can succeed.
                try {
                    Log.d("TAG", "render drawing " + count);
                    canvas.drawColor(android.R.color.transparent, PorterDuff.Mode.CLEAR);
                    mDrawingEngine.renderDrawing(canvas);
                    Log.d("TAG", "rendering end" + count);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        Log.d("TAG", "unlock canvas " + count);
                        textureView.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Example: a frame that took 5 ms sleeps 11 ms; one that took 20 ms does not
                // sleep.
                currentDuration = SystemClock.uptimeMillis() - startTime;
                if (currentDuration < FRAME_DURATION) {
                    try {
                        Thread.sleep(FRAME_DURATION - currentDuration);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                currentDuration = (SystemClock.uptimeMillis() - startTime);
                // Elapsed time is measured again after the sleep, so a 16 ms frame gives 1.0 and a
                // 24 ms frame gives 1.5.
                interpolator = ((double) currentDuration) / FRAME_DURATION;
            }
        }

        private void stopRendering() {
            Log.d("TAG", "stop rendering");
            // interrupt wakes the thread from its sleep. The loop catches that interrupt, which
            // clears the flag, so the running flag, set first and volatile so the render thread
            // sees it, is what actually ends the loop.
            running = false;
            interrupt();
        }
    }

    public void showProgress(boolean aShowProgress) {
        // Passes the flag to the engine, which rebuilds its progress paint at once rather than
        // waiting for the next render frame.
        mShowProgress = aShowProgress;
        mDrawingEngine.showProgress(aShowProgress);
        invalidate();

    }
}
