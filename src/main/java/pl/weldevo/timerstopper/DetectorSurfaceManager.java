/*
 * Draws a stopwatch and a countdown timer onto a surface from a background thread. The surface
 * callbacks fix the buffer size, load and scale the dial bitmaps, and start a DrawThread, which
 * locks the canvas each frame and calls onDraw. onDraw works out elapsed or remaining milliseconds
 * from SystemClock.elapsedRealtime and the start time. It then draws the time text, two dials that
 * turn once a minute, black arcs from the current position round to the top, the start or stop
 * button, the lap table and the labels. Public calls such as startCounter, setLapText, resetValues
 * and setStopper change shared fields that the draw thread reads on its next frame. Setup order
 * matters: the buffer size is fixed first, then bitmaps are decoded, then the arc rectangles are
 * built, because they read the background height.
 */
package pl.weldevo.timerstopper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.util.ArrayList;

class DetectorSurfaceManager implements SurfaceHolder.Callback {
    /**
     * Size of the drawing buffer set through setFixedSize: 75% of the surface size, rounded up to
     * an even number. It is static, so every instance shares it, and onDestroy clears the width.
     */
    public static int newCanvasWidth;

    public static int newCanvasHeight;
    /**
     * Width of the design that the layout fractions refer to. newCanvasWidth / BACKGROUND_WIDTH is
     * the factor applied to bitmaps and arc sizes, e.g. 810 / 1150 ≈ 0.704.
     */
    private static final float BACKGROUND_WIDTH = 1150;
    private static final float BACKGROUND_HEIGHT = 2554;
    /**
     * Vertical centre of the dials as a fraction of the scaled background bitmap's height;
     * buttons, dials and arcs are all centred at this y.
     */
    public static final float CIRCLE_CENTER_Y = 0.30070478f;

    /**
     * One matrix is shared by both dials; each dial draw resets it before building its own
     * transform.
     */
    private final Matrix matrix = new Matrix();
    public Bitmap outside_circle;
    /**
     * Set when a countdown reaches zero, so that the next startCounter clears the time and laps
     * before starting again.
     */
    public boolean needReset;
    public Bitmap inside_circle;
    public Bitmap mainBackground;
    public Bitmap start_button;
    public Bitmap stop_button;
    public Bitmap lap_button;
    public Bitmap lap_field;
    public Bitmap refresh_button;
    /**
     * refButtonX/Y hold the refresh button's bottom-right corner and lapButtonX/Y the lap button's
     * centre; both pairs are recomputed on every frame.
     */
    public float refButtonX;
    public float refButtonY;
    public float lapButtonX;
    public float lapButtonY;
    public DisplayMetrics displayMetrics;
    /**
     * Canvas locked by the draw thread for the current frame. drawChangingThings, drawArcs and
     * drawCurrentTime draw on this field rather than on a parameter.
     */
    private Canvas canvas;
    /**
     * Written by surfaceChanged and surfaceDestroyed on the callback thread while the draw thread
     * loops on it, hence volatile.
     */
    private volatile boolean threadRunning;
    private long lastFrameTime;
    private float deltaTime;
    private float scaleWidth;
    private float scaleHeight;
    private float outsideCircleTopEdge;
    private float insideCircleTopEdge;
    private RectF bigArcRectangle;
    private RectF smallArcRectangle;
    private Path bigPath;
    private Path smallPath;
    private float startBigArc;
    private float endBigArc;
    private float startSmallArc;
    private float endSmallArc;
    private Paint blueLinePaint;
    private Paint whiteTextDescriptionPaint;
    private Paint blueTextPaint;
    private DrawThread drawThread;

    private BitmapFactory.Options options;
    private final AverageValue averageValue = new AverageValue();
    private boolean counterRunning = false;

    /**
     * True for stopwatch mode, counting up from zero; false for timer mode, counting down from
     * endTime.
     */
    private boolean stopper = true;
    /**
     * Countdown length in milliseconds, 60 s by default.
     */
    public long endTime = 60 * 1000;

    private boolean resized;


    private Paint mainPaint;
    private Paint hoursMinutesPaint;
    private Paint millisPaint;

    private Paint leftTextPaint;
    private Paint blackPaint;

    private long startTime;
    /**
     * Elapsed (stopwatch) or remaining (timer) milliseconds last computed by onDraw. The seconds,
     * minutes and hours fields are whole totals derived from it, not wrapped values.
     */
    private int deltaMillis;
    private int deltaSeconds;
    private int deltaMinutes;
    private int deltaHours;
    private final Context context;

    private boolean soundEnabled;
    private boolean vibrationEnabled;

    private ArrayList<String> lapStringValues = new ArrayList<String>();
    private ArrayList<String> lapStringOrder = new ArrayList<String>();


    /**
     * Time carried over a pause. In stopwatch mode it is the elapsed time; in timer mode it is
     * remaining minus endTime, i.e. minus the time already counted down.
     */
    private int savedMillis;
    private int direction;

    /**
     * Number of full six-lap pages already passed; drawLaps shows only the laps beyond them.
     */
    private int tableResetCounter;
    private int lapNumber;

    private int textXHoursMinutes;
    private int textXSeconds;
    private int textXMillis;
    private int textY;
    /**
     * Time string drawn on the last frame; setLapText copies it into the lap list.
     */
    private String displayedTime;

    /**
     * True from the first start until resetValues; it gates drawing of the arcs and of the live
     * time.
     */
    private boolean started = false;
    /**
     * Sweep end angles for the arcs; they differ by one or two degrees between running and paused.
     */
    private float arcBigEndStatic;
    private float arcSmallEndStatic;


    public DetectorSurfaceManager(Context context) {
        this.context = context;
    }

    public void setStopper(boolean stopper) {
        this.stopper = stopper;
    }

    public boolean getStopper() {
        return stopper;

    }

    public ArrayList<String> getLapStringOrder() {
        return lapStringOrder;
    }

    public ArrayList<String> getLapStringValues() {
        return lapStringValues;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {


        Resources resources = context.getResources();
        displayMetrics = resources.getDisplayMetrics();

        holder.setFormat(PixelFormat.RGBA_8888);
        holder.addCallback(this);

        // Only the paints are created here; text sizes depend on the buffer width and are set
        // later by resizeTexts.
        mainPaint = new Paint();
        mainPaint.setAntiAlias(true);
        mainPaint.setFilterBitmap(true);
        mainPaint.setDither(true);

        mainPaint.setTextAlign(Paint.Align.LEFT);
        mainPaint.setColor(Color.WHITE);

        hoursMinutesPaint = new Paint();
        hoursMinutesPaint.setAntiAlias(true);
        hoursMinutesPaint.setFilterBitmap(true);
        hoursMinutesPaint.setDither(true);

        hoursMinutesPaint.setTextAlign(Paint.Align.LEFT);
        hoursMinutesPaint.setColor(Color.GRAY);

        millisPaint = new Paint();
        millisPaint.setAntiAlias(true);
        millisPaint.setFilterBitmap(true);
        millisPaint.setDither(true);

        millisPaint.setTextAlign(Paint.Align.LEFT);
        millisPaint.setColor(Color.GRAY);

        blueTextPaint = new Paint();
        blueTextPaint.setColor(resources.getColor(R.color.blue));

        blueLinePaint = new Paint();
        blueLinePaint.setColor(resources.getColor(R.color.blue));
        blueLinePaint.setStyle(Paint.Style.STROKE);

        whiteTextDescriptionPaint = new Paint();
        whiteTextDescriptionPaint.setAntiAlias(true);
        whiteTextDescriptionPaint.setTextAlign(Paint.Align.LEFT);
        whiteTextDescriptionPaint.setColor(resources.getColor(R.color.white));

        leftTextPaint = new Paint();
        leftTextPaint.setAntiAlias(true);
        leftTextPaint.setColor(resources.getColor(R.color.dark_orange));
        leftTextPaint.setTextAlign(Paint.Align.CENTER);


    }

    /**
     * Replaces the lists rather than clearing them. Being synchronized like drawLaps, a reset
     * waits until a frame has finished reading the lists.
     */
    private synchronized void resetLaps() {
        lapStringOrder = new ArrayList<String>();
        lapStringValues = new ArrayList<String>();
        tableResetCounter = 0;
        lapNumber = 0;
    }

    /**
     * Toggles between running and paused. startTime is taken on every call but only matters when
     * starting; on pause, saveValues records the count so the next start can continue from it. A
     * pending reset after a finished countdown is applied before restarting.
     */
    public void startCounter() {
        startTime = SystemClock.elapsedRealtime();
        if (counterRunning) {
            saveValues();
            counterRunning = false;
        } else {
            if (needReset) {
                resetValues();
                needReset = false;
            }
            counterRunning = true;
            started = true;
        }
    }

    private void saveValues() {
        // Example in timer mode with endTime 60000: pausing at 45000 ms remaining gives
        // savedMillis = 45000 - 60000 = -15000. After resuming, onDraw computes 60000 - elapsed -
        // 15000, so 5000 ms later it shows 40000.
        if (!stopper) {
            savedMillis = deltaMillis - (int) endTime;
        } else {
            savedMillis = deltaMillis;
        }

    }

    /**
     * Returns to the idle state: stopped, not started, zero time and no laps. In timer mode the
     * idle display then shows endTime again.
     */
    public void resetValues() {
        counterRunning = false;
        started = false;
        deltaMillis = 0;
        deltaSeconds = 0;
        deltaMinutes = 0;
        deltaHours = 0;
        savedMillis = 0;
        resetLaps();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The first call only fixes the buffer size, which makes the surface report a change
        // again. The second call, whose width equals newCanvasWidth, does the one-time setup and
        // starts drawing. Example: a 1080x2340 surface gives 810x1755, and the height is rounded
        // up to 1756.
        if (!resized) {
            resized = true;
            newCanvasWidth = (int) (width * 0.75);
            if (newCanvasWidth % 2 == 1) {
                newCanvasWidth++;
            }
            newCanvasHeight = (int) (height * 0.75);
            if (newCanvasHeight % 2 == 1) {
                newCanvasHeight++;
            }
            holder.setFixedSize(newCanvasWidth, newCanvasHeight);

        } else {
            if (width == newCanvasWidth) {
                // Bitmaps are loaded only once. initArcs must follow prepareBitmaps because
                // getRectSides reads the background height.
                if (mainBackground == null) {
                    prepareBitmaps();
                    initArcs();
                }
                resizeTexts();
                // A new thread is started only when none is running, e.g. after surfaceDestroyed
                // has stopped the previous one.
                if (!threadRunning) {
                    drawThread = new DrawThread(holder);
                    threadRunning = true;
                    drawThread.start();
                }
            }
        }


    }

    private void initArcs() {
        Resources resources = context.getResources();
        blackPaint = new Paint();
        blackPaint.setColor(resources.getColor(R.color.black_surfaceview));
        blackPaint.setStyle(Paint.Style.STROKE);
        // All sizes are design values times width / 1150, and the stroke is 40 design pixels.
        // Example: width 810 gives a scale of ≈ 0.704, a stroke of ≈ 28.2 and a big arc of ≈ 718.4
        // px.
        float scale = newCanvasWidth / BACKGROUND_WIDTH;
        float strokeWidth = 40f * scale;
        blackPaint.setStrokeWidth(strokeWidth);
        float bigArcSize = 1020f * scale;
        float smallArcSize = 465f * scale;
        float[] bigRectSides = getRectSides(bigArcSize, strokeWidth);
        float[] smallRectSides = getRectSides(smallArcSize, strokeWidth);
        bigArcRectangle = new RectF(bigRectSides[0], bigRectSides[1], bigRectSides[2], bigRectSides[3]);
        smallArcRectangle = new RectF(smallRectSides[0], smallRectSides[1], smallRectSides[2], smallRectSides[3]);
        bigPath = new Path();
        smallPath = new Path();
    }

    private float[] getRectSides(float arcSize, float strokeWidth) {
        // Builds a square of side arcSize, centred horizontally and on the dial centre, then
        // insets it by half the stroke on each side so the stroke's outer edge spans exactly
        // arcSize.
        float left = strokeWidth / 2f + (newCanvasWidth - arcSize) / 2f;
        float top = strokeWidth / 2f + CIRCLE_CENTER_Y * mainBackground.getHeight() - arcSize / 2f;
        float right = left + arcSize - strokeWidth;
        float bottom = top + arcSize - strokeWidth;
        float[] rectSides = new float[4];
        rectSides[0] = left;
        rectSides[1] = top;
        rectSides[2] = right;
        rectSides[3] = bottom;
        return rectSides;
    }

    private void drawArcs(float deltaMillis) {
        // Dividing by 166.667 turns milliseconds into degrees, 60000 ms ≈ 360°, so the arcs make
        // one turn per minute. Android arc angles start at 3 o'clock and grow clockwise, so a
        // start of -89 lies just past the top. Example: 15000 ms gives 90°, so while running the
        // big arc starts at 1° and sweeps 359 - 90 = 269°, ending at the top.
        float millisInMinute = deltaMillis % (60 * 1000);
        if (counterRunning) {
            arcBigEndStatic = 359f;
            arcSmallEndStatic = 358f;
        } else {
            arcBigEndStatic = 358f;
            arcSmallEndStatic = 356f;
        }
        // Once the position passes 358° (356° for the small arc), that arc is not drawn for the
        // rest of the minute.
        if (!(millisInMinute / 166.667f > 358f)) {
            bigPath.reset();
            startBigArc = millisInMinute / 166.667f - 89;
            endBigArc = arcBigEndStatic - millisInMinute / 166.667f;
            bigPath.arcTo(bigArcRectangle, startBigArc, endBigArc, true);
            canvas.drawPath(bigPath, blackPaint);
        }
        if (!(millisInMinute / 166.667f > 356f)) {
            startSmallArc = millisInMinute / 166.667f - 88;
            endSmallArc = arcSmallEndStatic - millisInMinute / 166.667f;
            smallPath.reset();
            smallPath.arcTo(smallArcRectangle, startSmallArc, endSmallArc, true);
            canvas.drawPath(smallPath, blackPaint);
        }
    }

    private void resizeTexts() {
        // Text sizes and text anchors are fractions of the buffer size, so they are recomputed on
        // every matching surfaceChanged.
        blueTextPaint.setTextSize(newCanvasWidth * 0.035f);
        blueLinePaint.setStrokeWidth(0.005f * newCanvasWidth);
        whiteTextDescriptionPaint.setTextSize(newCanvasWidth * 0.04f);
        mainPaint.setTextSize(newCanvasWidth * 0.08f);
        hoursMinutesPaint.setTextSize(newCanvasWidth * 0.08f);
        millisPaint.setTextSize(newCanvasWidth * 0.06f);
        textXHoursMinutes = (int) (newCanvasWidth * 0.285f);
        textXSeconds = (int) (newCanvasWidth * 0.5f);
        textXMillis = (int) (newCanvasWidth * 0.61f);
        textY = (int) (newCanvasHeight * 0.1f);
    }

    private void prepareBitmaps() {
        options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = true;
        options.inSampleSize = 1;
        // Small buffers decode at half resolution. scaleBitmap multiplies by inSampleSize, so the
        // final size is still the decoded source size times scaleWidth.
        if (newCanvasWidth < 625) {
            options.inSampleSize = 2;
        }
        options.inPreferQualityOverSpeed = true;
        scaleWidth = newCanvasWidth / BACKGROUND_WIDTH;
        scaleHeight = newCanvasWidth / BACKGROUND_HEIGHT;

        //Decoding Bitmaps from resources
        Resources resources = context.getResources();

        mainBackground = BitmapFactory.decodeResource(resources, R.drawable.background_main_stopwatch, options);
        outside_circle = BitmapFactory.decodeResource(resources, R.drawable.outside_circle_stopwatch, options);
        inside_circle = BitmapFactory.decodeResource(resources, R.drawable.inside_circle_stopwatch, options);
        start_button = BitmapFactory.decodeResource(resources, R.drawable.start_button, options);
        stop_button = BitmapFactory.decodeResource(resources, R.drawable.stop_button, options);
        lap_button = BitmapFactory.decodeResource(resources, R.drawable.lap_button, options);
        lap_field = BitmapFactory.decodeResource(resources, R.drawable.lap_field, options);
        // Decoded with default options, so no sample size applies here, and below it is scaled by
        // scaleWidth alone.
        refresh_button = BitmapFactory.decodeResource(resources, R.drawable.refresh_button);


        //Scaling Bitmaps
        mainBackground = scaleBitmap(mainBackground, scaleWidth);
        outside_circle = scaleBitmap(outside_circle, scaleWidth);
        inside_circle = scaleBitmap(inside_circle, scaleWidth);
        start_button = scaleBitmap(start_button, scaleWidth);
        stop_button = scaleBitmap(stop_button, scaleWidth);
        lap_button = scaleBitmap(lap_button, scaleWidth);
        lap_field = scaleBitmap(lap_field, scaleWidth);
        refresh_button = Bitmap.createScaledBitmap(refresh_button, (int) (refresh_button.getWidth() * scaleWidth), (int) (refresh_button.getHeight() * scaleWidth), true);

        // Top edges of the visible rings: the dial centre y minus half of a fixed fraction of each
        // ring bitmap's width. drawLine starts its markers at these points.
        outsideCircleTopEdge = mainBackground.getHeight() * CIRCLE_CENTER_Y - outside_circle.getWidth() * 0.96153843f / 2;
        insideCircleTopEdge = mainBackground.getHeight() * CIRCLE_CENTER_Y - inside_circle.getWidth() * 0.74380165f / 2;

    }

    private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        // Example: with a 540-wide buffer, inSampleSize 2 decodes a 1150-wide resource at 575 px,
        // and 575 * (540 / 1150) * 2 = 540.
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale * options.inSampleSize), (int) (bitmap.getHeight() * scale * options.inSampleSize), true);
    }


    private void onDraw(Canvas canvas) {
        drawBackgroundUnderTheCenter(canvas, mainBackground);
        deltaTime = (SystemClock.elapsedRealtime() - lastFrameTime) / 1000f;
        if (stopper) {
            direction = -1;
        } else {
            direction = 1;
        }
        // The direction sign cancels out. With elapsed = now - startTime, the stopwatch gives
        // savedMillis + elapsed and the timer gives endTime - elapsed + savedMillis. Example: a
        // fresh timer of 60000 ms shows 40000 after 20000 ms.
        if (counterRunning) {
            if (stopper) {
                deltaMillis = (int) (0 - (startTime - SystemClock.elapsedRealtime()) * -direction + savedMillis);
            } else {
                deltaMillis = (int) (endTime - (startTime - SystemClock.elapsedRealtime()) * -direction) + savedMillis;
            }
            // In timer mode this fires once the remaining time drops below zero. The value is
            // clamped to zero, the counter stops, the alarm plays once and a reset is queued for
            // the next start.
            if (deltaMillis < 0) {
                playSound();
                deltaMillis = 0;
                counterRunning = false;
                needReset = true;
            }
            deltaSeconds = deltaMillis / 1000;
            deltaMinutes = deltaSeconds / 60;
            deltaHours = deltaMinutes / 60;
        }
        drawChangingThings(deltaMillis, deltaSeconds, deltaMinutes, deltaHours);


        // The stop and start buttons sit at the same place in the dial centre; which one shows
        // depends only on counterRunning.
        if (counterRunning) {
            drawStopButton(canvas, stop_button);
        } else {
            drawStartButton(canvas, start_button);
        }
        drawLapField(canvas, lap_field);
        drawLapButton(canvas, lap_button, lap_field);
        drawLaps(canvas);
        drawRefreshButton(canvas, refresh_button);
        drawLeftText(canvas);
        drawLine(canvas);
    }

    /**
     * Settings are read at each alarm, so changes apply without restarting. The player releases
     * itself when the ring finishes.
     */
    private void playSound() {
        vibrationEnabled = AppSettings.getInstance().getVibration();
        soundEnabled = AppSettings.getInstance().getSound();
        if (vibrationEnabled) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(1000);
        }
        if (soundEnabled) {
            MediaPlayer mp = MediaPlayer.create(context, R.raw.timer_ring);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }
    }

    private void drawLine(Canvas canvas) {
        // Draws two vertical markers at the horizontal centre, each running from the top of a ring
        // down to a fixed fraction of the buffer height.
        canvas.drawLine(0.5f * newCanvasWidth, insideCircleTopEdge, 0.5f * newCanvasWidth, 0.25f * newCanvasHeight, blueLinePaint);
        canvas.drawLine(0.5f * newCanvasWidth, outsideCircleTopEdge, 0.5f * newCanvasWidth, 0.18f * newCanvasHeight, blueLinePaint);
    }

    private void drawLeftText(Canvas canvas) {
        String text = "";
        if (stopper) {
            text = "STOPWATCH";
            leftTextPaint.setTextSize(newCanvasWidth * 0.04f);
        } else {
            text = "TIMER";
            leftTextPaint.setTextSize(newCanvasWidth * 0.05f);
        }
        // leftTextPaint is centre-aligned, so the label is centred on 14% of the width.
        canvas.drawText(text, 0.14f * newCanvasWidth, 0.1f * newCanvasHeight, leftTextPaint);
    }

    private void drawRefreshButton(Canvas canvas, Bitmap bitmap) {
        // The anchor is the bottom-right corner: the bitmap is drawn with its right edge at 96% of
        // the width and its top at 4% of the height.
        refButtonX = newCanvasWidth * 0.96f;
        refButtonY = newCanvasHeight * 0.04f + bitmap.getHeight();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, refButtonX - bitmap.getWidth(), refButtonY - bitmap.getHeight(), null);
        }
    }

    private synchronized void drawLaps(Canvas canvas) {

        // Shows the current page of up to six laps. Indexes start at ((lapNumber - 1) / 6) * 6,
        // and the slot limit is the lap count minus the laps on pages already passed. Slots 0-2
        // fill the left column and 3-5 the right, with row i % 3 at 78.5%, 82.5% and 86.5% of the
        // height. Example: with 7 laps the page starts at index 6 and only slot 0 shows LAP 7.
        for (int i = 0; i < 6; i++) {
            if ((lapStringOrder.size()) - (tableResetCounter * 6) > i) {
                if (i < 3) {
                    canvas.drawText(lapStringOrder.get((((lapNumber - 1) / 6) * 6) + i), newCanvasWidth * 0.28f, newCanvasHeight * (0.785f + (i % 3) * 0.04f), blueTextPaint);
                    canvas.drawText(lapStringValues.get((((lapNumber - 1) / 6) * 6) + i), newCanvasWidth * 0.4f, newCanvasHeight * (0.785f + (i % 3) * 0.04f), whiteTextDescriptionPaint);

                    canvas.drawLine(0.275f * newCanvasWidth, newCanvasHeight * (0.79f + (i % 3) * 0.04f), 0.63f * newCanvasWidth, newCanvasHeight * (0.79f + (i % 3) * 0.04f), blueTextPaint);
                } else {
                    canvas.drawText(lapStringOrder.get((((lapNumber - 1) / 6) * 6) + i), newCanvasWidth * 0.64f, newCanvasHeight * (0.785f + (i % 3) * 0.04f), blueTextPaint);
                    canvas.drawText(lapStringValues.get((((lapNumber - 1) / 6) * 6) + i), newCanvasWidth * 0.76f, newCanvasHeight * (0.785f + (i % 3) * 0.04f), whiteTextDescriptionPaint);

                    canvas.drawLine(newCanvasWidth * 0.64f, newCanvasHeight * (0.79f + (i % 3) * 0.04f), 0.99f * newCanvasWidth, newCanvasHeight * (0.79f + (i % 3) * 0.04f), blueTextPaint);
                }


            }
        }

    }

    private void drawChangingThings(int deltaMillis, int deltaSeconds, int deltaMinutes, int deltaHours) {
        // The time text uses the passed values while the dials read this.deltaMillis; onDraw
        // passes the same values, so they agree. Arcs appear only after the first start.
        drawCurrentTime(deltaMillis, deltaSeconds, deltaMinutes, deltaHours);
        drawOutsideCircleOnCircleCenter(canvas, outside_circle, this.deltaMillis);
        drawInsideCircleOnCircleCenter(canvas, inside_circle, this.deltaMillis);

        if (started) {
            drawArcs(deltaMillis);
        }
    }

    private void drawLapButton(Canvas canvas, Bitmap button, Bitmap field) {
        // The button centre sits at fixed fractions of the lap field, whose left edge is at 2% of
        // the canvas width and whose top is at 75% of the buffer height.
        lapButtonX = canvas.getWidth() * 0.02f + field.getWidth() * 0.08538251f;
        lapButtonY = newCanvasHeight * 0.75f + field.getHeight() * 0.4789272f;
        if (button != null) {
            canvas.drawBitmap(button, lapButtonX - button.getWidth() / 2f, lapButtonY - button.getHeight() / 2f, null);
        }
    }

    private void drawLapField(Canvas canvas, Bitmap bitmap) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, canvas.getWidth() * 0.02f, newCanvasHeight * 0.75f, null);
        }
    }

    public void setLapText() {
        // Laps are recorded only while running, using the time drawn on the last frame.
        // tableResetCounter grows when the 7th, 13th and later lap of each six is added, i.e. when
        // lapNumber is a non-zero multiple of six before the increment.
        if (counterRunning) {
            lapStringValues.add(displayedTime);
            lapStringOrder.add("LAP " + Integer.toString(lapNumber + 1) + ":");
            if (lapNumber != 0 && lapNumber % 6 == 0) {
                tableResetCounter++;
            }
            lapNumber++;
        }
    }

    private void drawStartButton(Canvas canvas, Bitmap bitmap) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, (canvas.getWidth() - bitmap.getWidth()) / 2, mainBackground.getHeight() * CIRCLE_CENTER_Y - bitmap.getHeight() / 2, null);
        }
    }

    private void drawStopButton(Canvas canvas, Bitmap bitmap) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, (canvas.getWidth() - bitmap.getWidth()) / 2, mainBackground.getHeight() * CIRCLE_CENTER_Y - bitmap.getHeight() / 2, null);
        }
    }

    private void drawCurrentTime(int deltaMillis, int deltaSeconds, int deltaMinutes, int deltaHours) {
        String hoursString;
        String minutesString;
        String secondsString;
        String millisString;

        // Fields are zero-padded: millis to three digits (7 → 007, 45 → 045), seconds and minutes
        // to two. Hours are not wrapped and go past two digits above 99.
        int millis = deltaMillis % 1000;
        int seconds = deltaSeconds % 60;
        int minutes = deltaMinutes % 60;
        int hours = deltaHours;

        if (millis == 0) {
            millisString = "000";
        } else if (millis < 100) {
            if (millis < 10) {
                millisString = "00" + Integer.toString(millis);
            } else {
                millisString = "0" + Integer.toString(millis);
            }
        } else {
            millisString = Integer.toString(millis);
        }
        if (seconds < 10) {
            secondsString = "0" + Integer.toString(seconds);
        } else {
            secondsString = Integer.toString(seconds);
        }
        if (minutes < 10) {
            minutesString = "0" + Integer.toString(minutes);
        } else {
            minutesString = Integer.toString(minutes);
        }
        if (hours < 10) {
            hoursString = "0" + Integer.toString(hours);
        } else {
            hoursString = Integer.toString(hours);
        }
        // && binds tighter than ||, so the live value shows while a countdown runs or once
        // anything has started. An idle stopwatch shows its zero values, and an idle timer shows
        // endTime instead.
        if (!stopper && counterRunning || started) {
            canvas.drawText(hoursString + ":" + minutesString + ":", textXHoursMinutes, textY, hoursMinutesPaint);
            canvas.drawText(secondsString + ".", textXSeconds, textY, mainPaint);
            canvas.drawText(millisString, textXMillis, textY, millisPaint);
            displayedTime = hoursString + ":" + minutesString + ":" + secondsString + "." + millisString;
        } else if (stopper) {
            canvas.drawText(hoursString + ":" + minutesString + ":", textXHoursMinutes, textY, hoursMinutesPaint);
            canvas.drawText(secondsString + ".", textXSeconds, textY, mainPaint);
            canvas.drawText(millisString, textXMillis, textY, millisPaint);
            displayedTime = hoursString + ":" + minutesString + ":" + secondsString + "." + millisString;
        } else {
            // Example: endTime 60000 gives 0 ms, 0 s, 1 min and 0 h, drawn as 00:01:00.000.
            int endMillis = (int) endTime;
            int endMillisShow = endMillis % 1000;
            int endSeconds = endMillis / 1000 % 60;
            int endMinute = endMillis / 1000 / 60 % 60;
            int endHour = endMillis / 1000 / 60 / 60;

            String hourEndString = Integer.toString(endHour);
            String minuteEndString = Integer.toString(endMinute);
            String secondEndString = Integer.toString(endSeconds);
            String millisEndString = Integer.toString(endMillisShow);

            if (hourEndString.length() == 1) {
                hourEndString = "0" + hourEndString;
            }
            if (millisEndString.length() < 3) {
                if (millisEndString.length() == 1) {
                    millisEndString = "00" + millisEndString;
                } else {
                    millisEndString = "0" + millisEndString;
                }
            }
            if (secondEndString.length() == 1) {
                secondEndString = "0" + secondEndString;
            }
            if (minuteEndString.length() == 1) {
                minuteEndString = "0" + minuteEndString;
            }

            canvas.drawText(hourEndString + ":" + minuteEndString + ":", textXHoursMinutes, textY, hoursMinutesPaint);
            canvas.drawText(secondEndString + ".", textXSeconds, textY, mainPaint);
            canvas.drawText(millisEndString, textXMillis, textY, millisPaint);
            displayedTime = hourEndString + ":" + minuteEndString + ":" + secondEndString + "." + millisEndString;

        }
    }

    private void drawBackgroundUnderTheCenter(Canvas canvas, Bitmap bitmap) {
        if (bitmap != null) {
            // Centred horizontally and drawn from the top; the background's height sets the dial
            // centre through CIRCLE_CENTER_Y.
            canvas.drawBitmap(bitmap, (canvas.getWidth() - bitmap.getWidth()) / 2, 0, null);
        }
    }

    private void drawOutsideCircleOnCircleCenter(Canvas canvas, Bitmap bitmap, float millis) {
        if (bitmap != null) {
            matrix.reset();
            // Moves the bitmap centre to the origin, rotates by one degree per 166.667 ms, then
            // moves the centre onto the dial centre, so the ring turns about its own middle once a
            // minute.
            matrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
            matrix.postRotate(millis / 166.667f);
            matrix.postTranslate(newCanvasWidth / 2, mainBackground.getHeight() * CIRCLE_CENTER_Y);
            canvas.drawBitmap(bitmap, matrix, mainPaint);
        }
    }

    private void drawInsideCircleOnCircleCenter(Canvas canvas, Bitmap bitmap, float millis) {
        if (bitmap != null) {
            matrix.reset();
            // Same transform as the outer ring, so both rings turn together.
            matrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
            matrix.postRotate(millis / 166.667f);
            matrix.postTranslate(newCanvasWidth / 2, mainBackground.getHeight() * CIRCLE_CENTER_Y);
            canvas.drawBitmap(bitmap, matrix, mainPaint);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the loop and waits for the draw thread to finish its frame, retrying the join if
        // interrupted, so no frame is drawn after this returns.
        boolean retry = true;
        if (drawThread != null) {
            while (retry) {
                threadRunning = false;
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {

                }
            }
        }
    }

    public void onDestroy() {
        // Clears the sizing flag and the shared width so the next surface repeats the fixed-size
        // step.
        resized = false;
        newCanvasWidth = 0;

    }

    /**
     * Render loop: locks the whole canvas, draws one frame and posts it, as fast as locking
     * allows, until threadRunning turns false.
     */
    class DrawThread extends Thread {
        private final SurfaceHolder surfaceHolder;

        public DrawThread(SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
        }

        @Override
        public void run() {
            lastFrameTime = SystemClock.elapsedRealtime();
            while (threadRunning) {
                try {
                    synchronized (surfaceHolder) {
                        // lockCanvas can return null when the surface is not ready; that frame is
                        // then skipped and the loop tries again.
                        canvas = surfaceHolder.lockCanvas(null);
                    }
                } finally {
                    if (canvas != null) {
                        onDraw(canvas);
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }

                }

            }
        }
    }
}
