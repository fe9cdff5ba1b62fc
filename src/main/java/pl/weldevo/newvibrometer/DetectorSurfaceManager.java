/*
 * Draws a scrolling strip of twelve intensity labels on a SurfaceView and centers the label picked
 * from the running average of magnetic readings. On its first call, surfaceChanged records the
 * surface size. When the fixed size comes back, it sizes the text and starts a DrawThread, and
 * surfaceDestroyed later stops and joins that thread. On each frame the thread locks the canvas,
 * clears it, picks a label index with hysteresis, eases the strip toward that label with a damped
 * spring and draws the labels. Readings arrive through onMagneticValueChanged and reach the
 * drawing only through the shared AverageValue.
 */
package pl.weldevo.newvibrometer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.util.Arrays;

class DetectorSurfaceManager implements SurfaceHolder.Callback {
	private static final float BACKGROUND_WIDTH = 1250;

	private final AverageValue averageValue = new AverageValue();
	private final Context context;
	private String[] descriptions;
	private Paint descriptionPaint;

	private String[] detailDescriptions;
	private Paint colorDescriptionPaint;
	private Paint whiteTextDescriptionPaint;

	private BitmapFactory.Options options;

	private int lastBoundValue;
	private String lastDescription;

	private Bitmap outside_circle;

	private long lastFrameTime;
	private DrawThread drawThread;

	private Paint mainPaint;

	private Resources resources;

	/**
	 * Static, so the sizes outlive this instance; onDestroy zeroes the width so that the next
	 * surface is sized again.
	 */
	private static int newCanvasSize;
	private static int newCanvasHeight;

	/**
	 * X positions of the twelve label centers. All zeros means the labels are not laid out yet,
	 * which drawSlidingObjects detects before it sets the start positions.
	 */
	private float[] breathingPositions;
	private float currentX;
	private float targetX;
	/**
	 * Spring velocity that smoothDamp carries from one call to the next; it is static, so all
	 * instances share it.
	 */
	private static float referencedVelocity;

	private Bitmap mainBackground;
	private float scale;

	/**
	 * Volatile because surfaceDestroyed clears it on the UI thread while DrawThread polls it.
	 */
	private volatile boolean threadRunning;
	private boolean resized;
	private float deltaTime;
	private Canvas canvas;
	private int lastBound;
	private int soundBound;

	private float soundDescriptionTextY;
	private float detailDescriptionsTextY;

	public DetectorSurfaceManager(Context context) {
		this.context = context;
	}

	@Override
	public void surfaceCreated(SurfaceHolder sh) {
		resources = context.getResources();
		sh.setFormat(PixelFormat.RGBA_8888);
		sh.addCallback(this);
		mainPaint = new Paint();
		mainPaint.setAntiAlias(true);
		mainPaint.setFilterBitmap(true);
		mainPaint.setDither(true);
		mainPaint.setTextAlign(Align.RIGHT);
		mainPaint.setColor(Color.WHITE);
		breathingPositions = new float[12];

		descriptions = new String[] { "NOT FELT", "WEAK", "WEAK", "LIGHT", "MODERATE", "STRONG", "VERY STRONG", "SEVERE", "VIOLENT", "EXTREME", "EXTREME", "EXTREME" };

		detailDescriptions = new String[] { "Not felt for people", "Felt only by a few people at rest", "Felt indoors", "Standing motor cars rocked", "Some dishes, windows broken", "Some heavy furniture moved", "Damage in poorly structures", "Fall of chimneys, columns, walls", "Buildings shifted off foundations", "Rails bent", "Bridges destroyed", "Damage total" };

		descriptionPaint = new Paint();
		descriptionPaint.setColor(resources.getColor(R.color.gray));
		descriptionPaint.setTextAlign(Align.CENTER);

		colorDescriptionPaint = new Paint();
		colorDescriptionPaint.setColor(resources.getColor(R.color.orange));
		colorDescriptionPaint.setTextAlign(Align.CENTER);
		colorDescriptionPaint.setUnderlineText(true);

		whiteTextDescriptionPaint = new Paint();
		whiteTextDescriptionPaint.setColor(resources.getColor(R.color.white));
		whiteTextDescriptionPaint.setTextAlign(Align.CENTER);
	}

	@Override
	public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
		if (!resized) {
			resized = true;
			newCanvasSize = width;
			// Rounds an odd width up to an even one, e.g. 1081 becomes 1082.
			if (newCanvasSize % 2 == 1) {
				newCanvasSize++;
			}
			newCanvasHeight = height;

			// Requesting a fixed size makes the holder call surfaceChanged again, and that call,
			// with the width now equal to newCanvasSize, takes the else branch.
			sh.setFixedSize(newCanvasSize, newCanvasHeight);
		} else if (width == newCanvasSize) {
			// Text positions and sizes follow the canvas size, known only from the first call.
			soundDescriptionTextY = (float) newCanvasHeight * 0.2f;
			detailDescriptionsTextY = (float) newCanvasHeight * 0.5f;
			descriptionPaint.setTextSize((float) newCanvasSize * 0.055f);
			colorDescriptionPaint.setTextSize((float) newCanvasSize * 0.065f);
			whiteTextDescriptionPaint.setTextSize((float) newCanvasSize * 0.060f);
			// Keeps a second thread from starting when the surface changes again while one is
			// already running.
			if (!threadRunning) {
				drawThread = new DrawThread(sh);
				threadRunning = true;
				drawThread.start();
			}
		}
	}

	private void onDraw(Canvas canvas) {
		drawBlackBackground(canvas);

		// Seconds since the previous frame, e.g. 16 ms gives 0.016; the first frame measures from
		// the time that run sets.
		deltaTime = (SystemClock.elapsedRealtime() - lastFrameTime) / 1000.0f;
		lastFrameTime = SystemClock.elapsedRealtime();

		drawSlidingObjects(averageValue.getAverage());
	}

	private void drawSlidingObjects(float greatestSound) {
		soundBound = getSoundBounds(greatestSound);
		// A fresh array of zeros matches only before the first layout, so the labels start at 0.5,
		// 0.83, 1.16 and so on of the width, one 0.33-width step apart.
		if (Arrays.equals(breathingPositions, new float[12])) {
			for (int i = 0; i < 12; i++) {
				breathingPositions[i] = getStartingBreathingPosition(i);
			}
		}

		// The result reduces to the width times (0.5 - soundBound * 0.33), which is the first
		// label's x that puts label soundBound at the center; e.g. bound 2 on a 1000-pixel width
		// gives 500 - 660 = -160.
		targetX = compareBreathingsPositions(soundBound, breathingPositions[0]);

		currentX = smoothDamp(currentX, targetX, 0.01f, 3000.0f, deltaTime);

		// Shifting every label by the same amount keeps their spacing and leaves
		// breathingPositions[0] equal to currentX.
		moveBitmaps(currentX - breathingPositions[0]);
	}

	private void moveBitmaps(float moveDifference) {
		for (int i = 0; i < 12; i++) {
			breathingPositions[i] += moveDifference;
			// Labels in the middle fifth of the width (40% to 60%) are drawn highlighted with
			// their detail line, and the others get only the gray title.
			if (breathingPositions[i] / newCanvasSize > 0.4f && breathingPositions[i] / newCanvasSize < 0.6f) {
				canvas.drawText(descriptions[i], breathingPositions[i], soundDescriptionTextY, colorDescriptionPaint);
				canvas.drawText(detailDescriptions[i], breathingPositions[i], detailDescriptionsTextY, whiteTextDescriptionPaint);
			} else {
				canvas.drawText(descriptions[i], breathingPositions[i], soundDescriptionTextY, descriptionPaint);
			}
		}
	}

	private float compareBreathingsPositions(int sound, float actualBreathingPosition) {
		float rightBreathingPosition = (newCanvasSize) * (0.5f - sound * 0.33f);

		float dsitance = rightBreathingPosition - actualBreathingPosition;

		return actualBreathingPosition + dsitance;
	}

	private float getStartingBreathingPosition(int x) {
		float breathingPositions[] = new float[14];
		for (int i = 0; i < 14; i++) {
			breathingPositions[i] = (newCanvasSize) * (0.5f + 0.33f * i);
		}

		return breathingPositions[x];
	}

	/**
	 * Keeps lastBound until the reading moves more than 0.7 away from it, so small jitter does not
	 * flip the label. Falling past it sets floor(value), rising past it sets floor(value) + 1, and
	 * the method returns one less. E.g. from 0, a reading of 2.3 sets 3 and returns 2, then 2.5
	 * keeps 3 and returns 2, then 1.9 sets 1 and returns 0.
	 */
	private int getSoundBounds(float greatestNoise) {
		float minDiffrenceChange = 0.7f;
		float check = lastBound - greatestNoise;

		if (check > minDiffrenceChange) {
			lastBound = (int) Math.floor(greatestNoise);
		} else if (check < -minDiffrenceChange) {
			lastBound = (int) Math.floor(greatestNoise) + 1;
		}

		return lastBound - 1;
	}

	/**
	 * Moves current toward target as a critically damped spring with time constant smoothTime,
	 * using referencedVelocity as the spring velocity. decay approximates exp(-omega * deltaTime)
	 * with a cubic: smoothTime 0.01 gives omega 200, and a 0.016 s frame gives x = 3.2 and a decay
	 * of about 0.059. The distance handled per call is clamped to maxSpeed * smoothTime, here 3000
	 * * 0.01 = 30.
	 */
	private static float smoothDamp(float current, float target, float smoothTime, float maxSpeed, float deltaTime) {

		smoothTime = Math.max(0.0001F, smoothTime);
		float omega = 2F / smoothTime;
		float x = omega * deltaTime;
		float decay = 1F / (1F + x + 0.48F * x * x + 0.235F * x * x * x);
		float change = current - target;
		float originalTarget = target;
		float maxChange = maxSpeed * smoothTime;
		if (change <= -maxChange) {
			change = -maxChange;
		} else if (change >= maxChange) {
			change = maxChange;
		}
		target = current - change;
		float velocityStep = (referencedVelocity + omega * change) * deltaTime;
		referencedVelocity = (referencedVelocity - omega * velocityStep) * decay;
		float output = target + (change + velocityStep) * decay;
		// When the step would pass the original target, the output snaps onto the target so the
		// spring never overshoots.
		if (((originalTarget - current > 0.0F) == (output > originalTarget))) {
			output = originalTarget;
			referencedVelocity = (output - originalTarget) / deltaTime;
		}
		return output;
	}

	private void drawBlackBackground(Canvas canvas) {
		canvas.drawColor(resources.getColor(R.color.black));
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder sh) {
		// Retries the join until it returns, because an InterruptedException is swallowed and the
		// thread may still be running.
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
					// lockCanvas returns null when the surface is not ready, and in that case this
					// pass draws nothing and the loop tries again.
					synchronized (surfaceHolder) {
						// Kept in the field because moveBitmaps draws on canvas, not on the
						// parameter that onDraw receives.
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

	public void onMagneticValueChanged(float newValue) {
		// Zero and negative readings are dropped, so they never pull the average down.
		if (newValue > 0) {
			averageValue.putValue(newValue);
		}
	}

	public void onDestroy() {
		// Clearing these makes the next surface go through the first-call sizing in
		// surfaceChanged.
		resized = false;
		newCanvasSize = 0;

	}

}
