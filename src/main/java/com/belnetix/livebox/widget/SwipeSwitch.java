package com.belnetix.livebox.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.belnetix.livebox.R;

/**
 * Swipe style dual-status view
 */
public class SwipeSwitch extends View implements View.OnClickListener {

    /**
     * Log tag
     */
    private static final String TAG = "SwipeSwitch";
    /**
     * Bitmap ON
     */
    private Bitmap backgroundOnBmp;
    /**
     * Bitmap OFF
     */
    private Bitmap backgroundOffBmp;
    /**
     * Bitmap Swipe ON
     */
    private Bitmap swipeButtonOnBmp;
    /**
     * Bitmap Swipe OFF
     */
    private Bitmap swipeButtonOffBmp;
    /**
     * Left text value
     */
    private String leftText;
    /**
     * Right text value
     */
    private String rightText;
    /**
     * Text On color
     */
    private int onTextColor;
    /**
     * Text Off color
     */
    private int offTextColor;
    /**
     * The display duration of the animation, unit milliseconds (ms)
     */
    private final int duration = 200;
    /**
     * Text size
     */
    private int textSize;
    /**
     * Target X coordinates
     */
    private int mDstX;
    /**
     * Current switch status
     */
    private int mSwitchStatus = SWITCH_OFF;
    /**
     * The switch status is currently checked
     */
    private boolean isChecked = false;
    /**
     * Debug mode (print internal values via log output)
     */
    private boolean debug;
    /**
     * The status of the toggle switch toggle monitor
     */
    private OnSwitchChangeListener onSwitchChangeListener;
    /**
     * Switch Off is current status
     */
    public static final int SWITCH_OFF = 0;
    /**
     * Switch ON is the current status
     */
    public static final int SWITCH_ON = 1;
    /**
     * The switch is in a scoring (ie, animated) state
     */
    public static final int SWITCH_SCORING = 2;

    /**
     * Without attributes, init loads the default bitmaps and texts.
     */
    public SwipeSwitch(Context context) {
        super(context);
        init(context, null);
    }

    public SwipeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Debug mode
     *
     * @param debug Whether to output internal data
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Sets the switch status change listener
     *
     * @param onSwitchChangeListener Listener notified of status changes
     */
    public void setOnSwitchChangeListener(OnSwitchChangeListener onSwitchChangeListener) {
        this.onSwitchChangeListener = onSwitchChangeListener;
    }

    /**
     * Sets the status of the switch to On
     */
    public void setSwitchOn() {
        // Only marks the state and redraws; onSwitchOn fires on the next onDraw, not here.
        if (mSwitchStatus != SWITCH_ON) {
            mSwitchStatus = SWITCH_ON;
            invalidate();
        }
    }

    /**
     * Set the switch status to off
     */
    public void setSwitchOff() {
        if (mSwitchStatus != SWITCH_OFF) {
            mSwitchStatus = SWITCH_OFF;
            invalidate();
        }
    }

    /**
     * initialization data
     *
     * @param context       Context
     * @param attrs         Switch property
     */
    private void init(Context context, AttributeSet attrs) {
        Resources res = getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeSwitch);
        // get background_on bitmap
        Drawable drawable = a.getDrawable(R.styleable.SwipeSwitch_backgroundOn);
        // A supplied drawable must be a BitmapDrawable; any other type fails this cast.
        backgroundOnBmp = drawable != null ? ((BitmapDrawable) drawable).getBitmap() : null;
        // if get failed, use the default
        if (backgroundOnBmp == null) {
            backgroundOnBmp = ((BitmapDrawable) res.getDrawable(R.mipmap.ic_background_on)).getBitmap();
        }
        // get background_off bitmap
        drawable = a.getDrawable(R.styleable.SwipeSwitch_backgroundOff);
        backgroundOffBmp = drawable != null ? ((BitmapDrawable) drawable).getBitmap() : null;
        // if get failed, use the default
        if (backgroundOffBmp == null) {
            backgroundOffBmp = ((BitmapDrawable) res.getDrawable(R.mipmap.ic_background_off)).getBitmap();
        }
        // get swipe_button_on bitmap
        drawable = a.getDrawable(R.styleable.SwipeSwitch_buttonOn);
        swipeButtonOnBmp = drawable != null ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (swipeButtonOnBmp == null) {
            swipeButtonOnBmp = ((BitmapDrawable) res.getDrawable(R.mipmap.ic_swipe_button_on)).getBitmap();
        }
        // get swipe_button_off bitmap
        drawable = a.getDrawable(R.styleable.SwipeSwitch_buttonOff);
        swipeButtonOffBmp = drawable != null ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (swipeButtonOffBmp == null) {
            swipeButtonOffBmp = ((BitmapDrawable) res.getDrawable(R.mipmap.ic_swipe_button_off)).getBitmap();
        }
        // get left text
        leftText = a.getString(R.styleable.SwipeSwitch_leftText);
        // get right text
        rightText = a.getString(R.styleable.SwipeSwitch_rightText);
        // get text on color
        onTextColor = a.getColor(R.styleable.SwipeSwitch_onTextColor, 0xFFFFFFFF);
        // get text off color
        offTextColor = a.getColor(R.styleable.SwipeSwitch_offTextColor, 0xFF888888);
        // get text size
        textSize = a.getDimensionPixelSize(R.styleable.SwipeSwitch_textSize, 0x0000000f);
        a.recycle();

    }

    /**
     * 监听TouchEvent
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flag = super.onTouchEvent(event);
        switch (event.getAction()) {
            default:
                break;
        }
        return flag;
    }

    /**
     * Check if a click event occurred
     *
     * @param x x坐标
     * @param y y坐标
     */
    private void checkLocation(float x, float y) {
        if (debug) {
            Log.d(TAG, "x:" + x + ", y:" + y);
        }
        // The split point is the middle of the content width, measured from the left padding.
        // Points exactly on a padding edge fall in neither half.
        if (x < (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft() &&
                x > getPaddingLeft() &&
                y < (getMeasuredHeight() - getPaddingBottom()) &&
                y > getPaddingTop()) {
            // Click on the left half
            if (mSwitchStatus != SWITCH_OFF) {
                // Travel is the background width minus the button width minus both side margins.
                // With a 120x40 background and a 50x30 button, the margin is 5 and the travel is
                // 120 - 50 - 10 = 60. The value is negative here, so drawing() slides the button
                // left from its ON position.
                int tempX = -(backgroundOffBmp.getWidth() - swipeButtonOffBmp.getWidth() - (backgroundOffBmp.getHeight() - swipeButtonOffBmp.getHeight()));
                (new Thread(new AnimationRunnable(0, tempX, duration))).start();
            }
        } else if (x >= (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft() &&
                x < getMeasuredWidth() - getPaddingRight() &&
                y < (getMeasuredHeight() - getPaddingBottom()) &&
                y > getPaddingTop()) {
            // Click on the right half
            if (mSwitchStatus != SWITCH_ON) {
                // Positive travel makes drawing() slide the button right from its OFF position.
                int tempX = backgroundOffBmp.getWidth() - swipeButtonOffBmp.getWidth() - (backgroundOffBmp.getHeight() - swipeButtonOffBmp.getHeight());
                (new Thread(new AnimationRunnable(0, tempX, duration))).start();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSwitchStatus == SWITCH_OFF) {
            if (debug) {
                Log.d(TAG, "SWITCH_OFF");
            }
            // draw off status
            drawOff(canvas, 0);
            // perform checked listener
            if (onSwitchChangeListener != null && isChecked) {
                onSwitchChangeListener.onSwitchOff();
            }
            // set unchecked
            isChecked = false;
        } else if (mSwitchStatus == SWITCH_ON) {
            if (debug) {
                Log.d(TAG, "SWITCH_ON");
            }
            // draw on status
            drawOn(canvas, 0);
            // perform checked listener
            if (onSwitchChangeListener != null && !isChecked) {
                onSwitchChangeListener.onSwitchOn();
            }
            // set checked
            isChecked = true;
        } else if (mSwitchStatus == SWITCH_SCORING) {
            if (debug) {
                Log.d(TAG, "SWITCH_SCORING");
            }
            // draw scoring status (ie no ON, no OFF, just animation) according to the current X coordinate
            drawing(canvas);
            // perform switching listener
            if (onSwitchChangeListener != null) {
                onSwitchChangeListener.onSwitching();
            }
        }
    }

    /**
     * If the current X coordinate is negative, draw as on, otherwise draw as off
     *
     * @param canvas Canvas
     */
    private void drawing(Canvas canvas) {
        // The sign of mDstX tells the direction. A negative value means the button is leaving ON,
        // so it is offset from the ON position. A positive value is offset from the OFF position.
        if (mDstX < 0) {
            drawOn(canvas, mDstX);
        } else {
            drawOff(canvas, mDstX);
        }
    }

    /**
     * Draw as Off
     *
     * @param canvas  Canvas
     * @param offsetX Horizontal offset
     */
    private void drawOff(Canvas canvas, int offsetX) {
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, backgroundOffBmp.getWidth(), backgroundOffBmp.getHeight());
        canvas.drawBitmap(backgroundOffBmp, null, rect, paint);
        // The button is centred vertically, and the same margin is used horizontally. With
        // background height 40 and button height 30, x = 5.
        int x = (backgroundOffBmp.getHeight() - swipeButtonOffBmp.getHeight()) / 2;
        if (debug) {
            Log.d(TAG, "drawOff bitmap x: " + String.valueOf((x + offsetX)));
        }
        canvas.drawBitmap(swipeButtonOffBmp, null,
                new Rect((x + offsetX), x, (x + offsetX) + swipeButtonOffBmp.getWidth(), x + swipeButtonOffBmp.getHeight()),
                paint);
        paint.setColor(onTextColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // The text boxes do not use offsetX, so the labels stay fixed while the button moves.
        Rect re = new Rect(x, x, x + swipeButtonOffBmp.getWidth(), x + swipeButtonOffBmp.getHeight());
        // Centres the text vertically: the box centre minus the midpoint of the font's top and
        // bottom. fontMetrics.top is negative, so it pushes the baseline down.
        int baseline = (re.bottom + re.top - fontMetrics.bottom - fontMetrics.top) / 2;
        // In the OFF layout the button sits on the left, so the left label takes the on colour and
        // the right label the off colour.
        canvas.drawText(this.leftText, re.centerX(), baseline, paint);
        paint.setColor(offTextColor);
        Rect re2 = new Rect(backgroundOffBmp.getWidth() - swipeButtonOffBmp.getWidth() - x, x, backgroundOffBmp.getWidth() - x, x + swipeButtonOffBmp.getHeight());
        int baseline2 = (re2.bottom + re2.top - fontMetrics.bottom - fontMetrics.top) / 2;
        canvas.drawText(this.rightText, re2.centerX(), baseline2, paint);
    }

    /**
     * Draw as On
     *
     * @param canvas  Canvas
     * @param offsetX Horizontal offset
     */
    private void drawOn(Canvas canvas, int offsetX) {
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, backgroundOnBmp.getWidth(), backgroundOnBmp.getHeight());
        canvas.drawBitmap(backgroundOnBmp, null, rect, paint);
        int x = (backgroundOnBmp.getHeight() - swipeButtonOnBmp.getHeight()) / 2;
        if (debug) {
            Log.d(TAG, "drawOn bitmap x:" + String.valueOf((backgroundOnBmp.getWidth() - swipeButtonOnBmp.getWidth() - x + offsetX)));
        }
        canvas.drawBitmap(
                swipeButtonOnBmp,
                null,
                new Rect(
                        backgroundOnBmp.getWidth() - swipeButtonOnBmp.getWidth() - x + offsetX,
                        x,
                        backgroundOnBmp.getWidth() - x + offsetX,
                        swipeButtonOnBmp.getHeight() + x
                ), paint);
        paint.setColor(onTextColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        Rect re = new Rect(
                backgroundOnBmp.getWidth() - swipeButtonOnBmp.getWidth() - x,
                x, backgroundOnBmp.getWidth() - x,
                swipeButtonOnBmp.getHeight() + x
        );
        int baseline = (re.bottom + re.top - fontMetrics.bottom - fontMetrics.top) / 2;
        // In the ON layout the button sits on the right, so the right label takes the on colour.
        canvas.drawText(this.rightText, re.centerX(), baseline, paint);
        paint.setColor(offTextColor);
        Rect re2 = new Rect(
                x, x,
                x + swipeButtonOnBmp.getWidth(),
                x + swipeButtonOnBmp.getHeight()
        );
        int baseline2 = (re2.bottom + re2.top - fontMetrics.bottom - fontMetrics.top) / 2;
        canvas.drawText(this.leftText, re2.centerX(), baseline2, paint);
    }

    /**
     * Moves the swipe button from srcX towards dstX in steps every 10 ms,
     * then settles the switch status according to the final X coordinate.
     */
    private class AnimationRunnable implements Runnable {
        private int srcX;
        private int dstX;
        private int duration;

        public AnimationRunnable(int srcX, int dstX, int duration) {
            this.srcX = srcX;
            this.dstX = dstX;
            this.duration = duration;
        }

        @Override
        public void run() {
            // With zero duration the state jumps at once. If srcX equals dstX, nothing changes.
            if (duration == 0) {
                if (dstX > srcX) {
                    mSwitchStatus = SWITCH_ON;
                    postInvalidate();
                } else if (srcX > dstX) {
                    mSwitchStatus = SWITCH_OFF;
                    postInvalidate();
                }

            } else {
                if (debug) {
                    Log.d(TAG, "start Animation:[" + srcX + " ," + dstX + "]");
                }
                // The move is cut into duration/10 steps, one every 10 ms. With duration 200 and a
                // distance of 60, that gives 20 steps of 3 px. Integer division truncates, and the
                // final snap to dstX covers the remainder.
                int moveX = (dstX - srcX) / (duration / 10);
                int tmpX = srcX + moveX;
                // Stops once the remaining distance is no more than one step, so the last frame
                // never overshoots dstX.
                while (Math.abs(tmpX - dstX) > Math.abs(moveX)) {
                    mDstX = tmpX;
                    // Each frame is drawn through postInvalidate, because this runs off the UI
                    // thread.
                    mSwitchStatus = SWITCH_SCORING;
                    postInvalidate();
                    tmpX = tmpX + moveX;
                    if (debug) {
                        Log.d(TAG, "mDstX:" + mDstX);
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (debug) {
                    Log.d(TAG, "end Animation");
                }
                mDstX = dstX;
                // The final sign decides the state. Zero or negative travel (a left tap) settles
                // on OFF, positive travel on ON.
                mSwitchStatus = mDstX <= 0 ? SWITCH_OFF : SWITCH_ON;
                postInvalidate();
            }
        }
    }

    /**
     * override method OnMesure，已达到wrap_content效果
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // just reload the measureWidth and measureHeight method
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int result;
        int specModel = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specModel == MeasureSpec.EXACTLY) {// EXACTLY, which means the size of this View is set to match_parent or
            // specified with a size
            result = specSize;
        } else {
            // For wrap_content the size comes from the OFF background plus padding. AT_MOST clamps
            // it to the parent's limit.
            result = backgroundOffBmp.getWidth() + getPaddingLeft() + getPaddingRight();
            if (specModel == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result;
        int specModel = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specModel == MeasureSpec.EXACTLY) {// EXACTLY, which means the size of this View is set to match_parent or
            // specified with a size
            result = specSize;
        } else {
            // Height follows the same rule as measureWidth, using the OFF background height.
            result = backgroundOffBmp.getHeight() + getPaddingBottom() + getPaddingTop();
            if (specModel == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    public interface OnSwitchChangeListener {

        void onSwitchOn();

        void onSwitchOff();

        void onSwitching();

    }

    @Override
    public void onClick(View v) {
    }

    public int getSwitchStatus() {
        return mSwitchStatus;
    }
}
