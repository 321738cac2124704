/*
 * Draws a translucent white water surface that fills the view to a set percentage, tilts with the
 * device and swells when it is shaken. While the view is attached, the accelerometer listener sets
 * a target angle and a shaking level; each onDraw eases toward them in calculateValues, draws the
 * wave in drawWater, then posts a message whose handler invalidates, so frames repeat about every
 * 10 ms.
 */
package com.miui.networkassistant.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class V6WaterView extends View {

    private final String TAG = "WaterView";

    /**
     * Each message only invalidates; drawWater posts one per frame, which keeps the animation
     * looping.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };

    private SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[SensorManager.DATA_X];
            float y = event.values[SensorManager.DATA_Y];
            handleSensorValue(x, y);
        }
    };

    Paint mPaint = new Paint();
    private Path path = new Path();

    /**
     * mRotationDegreeShadow holds the sensor's target angle that mRotationDegree eases toward.
     */
    float mRotationDegree = 0;
    float mRotationDegreeShadow = 0;
    private int mWaterTop = 0;
    private int mWaterBottom = 0;
    private int mWaveWidth = 200;
    private int mWaveGroupWidth = 3 * mWaveWidth;
    private int mWaveHeight = 20;
    private int mWaveCount = 5;
    private int mWidth;
    private int mHeight;
    private int mOffset = 0;
    /**
     * Initializers run in textual order, so this is 600 * 3 = 1800.
     */
    private int mWaterWidth = mWaveGroupWidth * (mWaveCount - 2);

    private Point mStart = new Point();
    private Point mEnd = new Point();
    private Point mControl = new Point();
    private Point mControl2 = new Point();
    private Point mBottomStart = new Point();
    private Point mBottomEnd = new Point();

    /**
     * Negative means no reading yet, so the first reading never counts as a shake.
     */
    private float mPreShakingVal = -1;
    private int mShakingVal = 0;

    // The max sensor value that can be transfered
    private static final int MAX_SENSOR_VALUE = 6;
    private static final int SENSOR_FACTOR = 30;

    private int mPercentDrawing = 50;
    private int mPercent = 50;

    private SensorManager mSensorManager;

    public V6WaterView(Context context) {
        super(context, null);
        init();
    }

    public V6WaterView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public V6WaterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerSensor();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initValue();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unRegisterSensor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        calculateValues();
        drawWater(canvas);
    }

    private void init() {
        mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    private void registerSensor() {
        mSensorManager.registerListener(mSensorEventListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    private void unRegisterSensor() {
        mSensorManager.unregisterListener(mSensorEventListener);
    }

    private void initValue() {
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);

        mWidth = getWidth();
        mHeight = getHeight();
        // Diagonal plus two wave heights keeps the fill's bottom beyond the view's corners when
        // the canvas turns about its centre; 300 by 400 gives 500 + 40 = 540.
        mWaterBottom = (int) Math.sqrt(mWidth * mWidth + mHeight * mHeight) + mWaveHeight * 2;
    }

    private void calculateValues() {

        // Halves the gap each frame: 0 toward 90 gives 45, then 67.5.
        mRotationDegree += (mRotationDegreeShadow - mRotationDegree) / 2;

        // Moves 10 px plus a fifth of the shaking level; the modulo 1800 and the added 600 keep
        // mOffset in 600..2399 and shift it only by multiples of the 600 px wave period, so the
        // wave never jumps.
        mOffset += 10 + mShakingVal / 5;
        mOffset %= mWaterWidth;
        mOffset += mWaveGroupWidth;

        if (mShakingVal > 0) {
            mShakingVal--;
        } else if (mShakingVal < 0) {
            mShakingVal = 0;
        }
        mWaveHeight = 20 + mShakingVal / 5;

        // The sine is 0 at 0 or 180 degrees and full at 90, so when turned sideways the level is
        // taken over mWidth instead of mHeight, centred by offsetHeight / 2.
        int offsetHeight = (int) (Math
                .sin(Math.toRadians((mRotationDegree + 360) % 180)) * (mHeight - mWidth));
        int newHeight = mHeight - offsetHeight;
        // For 200 by 400 at 50 percent, the top is 200 when upright and 100 + 100 = 200 at 90
        // degrees.
        mWaterTop = offsetHeight / 2 + (100 - mPercent) * newHeight / 100;
        if (mPercent != mPercentDrawing) {
            // From 50 toward 80 this steps 65, 73, 77, 79, 80.
            mPercentDrawing += (mPercent - mPercentDrawing + 1) / 2;
        }
    }

    private void drawWater(Canvas canvas) {
        canvas.rotate(mRotationDegree, mWidth / 2, mHeight / 2);
        // Each cubic spans 600 px, with control points mWaveHeight below at one wave width and
        // above at two; six of them end at 3600 - mOffset.
        mStart.set(-mOffset, mWaterTop);
        mEnd.set(mStart.x + mWaveWidth * 3, mStart.y);
        mControl.set(mStart.x + mWaveWidth, mStart.y + mWaveHeight);
        mControl2.set(mStart.x + mWaveWidth * 2, mStart.y - mWaveHeight);
        mBottomStart.set(mStart.x, mWaterBottom);
        mBottomEnd.set(mEnd.x, mWaterBottom);
        path.reset();
        path.moveTo(mStart.x, mStart.y);
        Random random = new Random();
        for (int i = 0; i <= mWaveCount; i++) {
            // nextFloat is below 1, so when the control y is above 1 the jitter adds under half a
            // pixel.
            path.cubicTo(mControl.x + mWaveGroupWidth * i, mControl.y + random.nextFloat()
                    % mControl.y / 2, mControl2.x + mWaveGroupWidth * i, mControl2.y
                    + random.nextFloat() % mControl2.y / 2, mEnd.x + mWaveGroupWidth * i, mEnd.y);
        }

        // The crest line is drawn first at alpha 30, before the path is closed; setAlpha overrides
        // the white's alpha.
        mPaint.setAlpha(30);
        mPaint.setStrokeWidth(2);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, mPaint);
        // Drops from the last curve end, mEnd.x + 600 * 5, down to the bottom, then runs back to
        // the start.
        path.lineTo(mBottomEnd.x + mWaveGroupWidth * mWaveCount, mBottomEnd.y);
        path.lineTo(mBottomStart.x, mBottomStart.y);
        path.lineTo(mStart.x, mStart.y);
        path.close();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setAlpha(20);
        canvas.drawPath(path, mPaint);
        mHandler.sendEmptyMessageDelayed(0, 10);
    }

    private void handleSensorValue(float x, float y) {
        if (Math.abs(x) < 0.4 && Math.abs(y) < 0.4) {
            mRotationDegreeShadow = 0;
        } else {
            // atan spans -90..90; adding 180 for negative y means x 0 with y -9.8 gives 180.
            mRotationDegreeShadow = (float) Math.toDegrees(Math.atan(x / y));
            if (y < 0) {
                mRotationDegreeShadow += 180;
            }
        }

        // Takes the short way round: a current 265 and a target -80 differ by 345, so current
        // becomes -95.
        if (Math.abs(mRotationDegree - mRotationDegreeShadow) > 270) {
            if (mRotationDegree > 0) {
                mRotationDegree -= 360;
            } else {
                mRotationDegree += 360;
            }
        }

        float newShakingVal = (float) Math.sqrt(x * x + y * y);
        if (mPreShakingVal < 0) {
            mPreShakingVal = newShakingVal;
        }
        float absVal = Math.abs(mPreShakingVal - newShakingVal);
        // Above 6 the level caps at 180, which then decays by one per frame; above 3 it is the
        // truncated change times 30, so 4.7 gives 120.
        if (absVal > MAX_SENSOR_VALUE) {
            mShakingVal = MAX_SENSOR_VALUE * SENSOR_FACTOR;
        } else if (absVal > MAX_SENSOR_VALUE / 2f) {
            mShakingVal = (int) absVal * SENSOR_FACTOR;
        }

        mPreShakingVal = newShakingVal;
    }

    public void setPercent(int percent) {
        // Wraps by 100 then clamps to 1..96, so 150 gives 50 and -5 gives 1.
        mPercent = percent % 100;
        if (mPercent > 96) {
            mPercent = 96;
        } else if (mPercent < 1) {
            mPercent = 1;
        }
    }

    public int getPercent() {
        return mPercent;
    }

}
