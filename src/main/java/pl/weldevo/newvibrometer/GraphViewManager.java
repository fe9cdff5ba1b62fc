/*
 * Plots magnetometer readings on a GraphView as a scrolling trace, with an indicator bitmap just
 * ahead of the newest point. Readings build up in onMagnetometerDataChanged. At most once per
 * configured refresh interval, their average is appended as a pair of mirrored points, so the
 * trace swings evenly around zero. The series are static and created once, so later instances
 * reuse their data. When the setting in AppSettings changes, refreshGraphMode rebuilds the visible
 * series: MAGNETIC_FIELD_VECTORS shows X, Y and Z, and MAGNETIC_FIELD_VALUE shows only X.
 */
package pl.weldevo.newvibrometer;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.PointsGraphSeries;

import java.text.NumberFormat;

public class GraphViewManager {
	/**
	 * Each series keeps TIME_AXIS_MAX_VALUES / 5 = 45 points, and older ones are dropped as new
	 * ones arrive.
	 */
	private static final int TIME_AXIS_MAX_VALUES = 225;
	/**
	 * Static, so their data outlives one manager; the constructor creates them only while they are
	 * still null.
	 */
	private static LineGraphSeries<DataPoint> seriesX, seriesY, seriesZ;
	private static PointsGraphSeries indicatorSeries;
	private static float timeValue;
	private final GraphView graphView;
	private final GridLabelRenderer gridLabelRenderer;
	private final NumberFormat numberFormat;
	private final Viewport graphViewViewport;
	private int counter;
	private float xValue, yValue, zValue;
	private Bitmap indicator;
	private GraphMode currentGraphMode;
	private long lastUpdateTime;
	private float lastMagnetometerData;

	public GraphViewManager(Activity activity) {
		Resources resources = activity.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		graphView = (GraphView) activity.findViewById(R.id.graphView);
		graphView.setPadding(0, 0, metrics.widthPixels / 6, 0);
		graphView.setBackgroundColor(resources.getColor(R.color.black));
		if (seriesX == null) {
			seriesX = new LineGraphSeries<DataPoint>();
			seriesY = new LineGraphSeries<DataPoint>();
			seriesZ = new LineGraphSeries<DataPoint>();
		}
		if (indicatorSeries == null) {
			indicatorSeries = new PointsGraphSeries<DataPoint>();
		}
		setLinesThickness();
		seriesX.setColor(resources.getColor(R.color.x_series));
		seriesY.setColor(resources.getColor(R.color.y_series));
		seriesZ.setColor(resources.getColor(R.color.z_series));

		gridLabelRenderer = graphView.getGridLabelRenderer();
		graphView.addSeries(indicatorSeries);
		graphView.addSeries(seriesX);
		indicator = BitmapFactory.decodeResource(resources, R.drawable.indicator);
		// Scales the indicator to 1/25 by 1/75 of the screen width, e.g. a width of 1080 pixels
		// gives 43 by 14.
		indicator = Bitmap.createScaledBitmap(indicator, metrics.widthPixels / 25, metrics.widthPixels / 75, true);
		indicatorSeries.setCustomShape(new PointsGraphSeries.CustomShape() {
			@Override
			public void draw(Canvas canvas, Paint paint, float x, float y, DataPointInterface dataPoint) {
				// Centers the bitmap on the point's screen position.
				canvas.drawBitmap(indicator, x - indicator.getWidth() / 2, y - indicator.getHeight() / 2, paint);
			}
		});
		currentGraphMode = AppSettings.getInstance().getGraphMode();
		numberFormat = NumberFormat.getInstance();
		if (currentGraphMode == GraphMode.MAGNETIC_FIELD_VECTORS) {
			numberFormat.setMaximumFractionDigits(0);
			graphView.addSeries(seriesY);
			graphView.addSeries(seriesZ);
		} else {
			numberFormat.setMaximumFractionDigits(1);
		}
		// The labels are hidden but still follow the mode's fraction digits, and the y range is
		// fixed at -13 to 13 so the scale does not jump.
		gridLabelRenderer.setNumVerticalLabels(13);
		gridLabelRenderer.setGridStyle(GridLabelRenderer.GridStyle.NONE);
		gridLabelRenderer.setNumHorizontalLabels(0);
		gridLabelRenderer.setLabelFormatter(new DefaultLabelFormatter(numberFormat, numberFormat));
		gridLabelRenderer.setVerticalLabelsVisible(false);
		gridLabelRenderer.setHighlightZeroLines(false);
		gridLabelRenderer.setHorizontalLabelsVisible(false);
		graphViewViewport = graphView.getViewport();
		graphViewViewport.setXAxisBoundsManual(true);
		graphViewViewport.setYAxisBoundsManual(true);
		graphViewViewport.setMinY(-13);
		graphViewViewport.setMaxY(13);
	}

	private void setLinesThickness() {
		seriesX.setThickness(3);
		seriesY.setThickness(3);
		seriesZ.setThickness(3);
	}

	public void refreshGraphMode() {
		GraphMode graphMode = AppSettings.getInstance().getGraphMode();
		if (graphMode != currentGraphMode) {
			currentGraphMode = graphMode;
			// Zeroing lastUpdateTime lets the next reading with pending samples flush at once, and
			// the restarted series begin at time 0 with the last reading.
			lastUpdateTime = 0;
			timeValue = 0;
			indicatorSeries.resetData(new DataPoint[0]);
			switch (graphMode) {
			case MAGNETIC_FIELD_VALUE:
				graphView.removeAllSeries();
				numberFormat.setMaximumFractionDigits(1);
				seriesX.resetData(new DataPoint[] { new DataPoint(timeValue, lastMagnetometerData) });
				graphView.addSeries(indicatorSeries);
				graphView.addSeries(seriesX);
				break;
			case MAGNETIC_FIELD_VECTORS:
				graphView.removeAllSeries();
				numberFormat.setMaximumFractionDigits(0);
				seriesX.resetData(new DataPoint[] { new DataPoint(timeValue, lastMagnetometerData) });
				seriesY.resetData(new DataPoint[] { new DataPoint(timeValue, 0) });
				seriesZ.resetData(new DataPoint[] { new DataPoint(timeValue, 0) });
				graphView.addSeries(indicatorSeries);
				graphView.addSeries(seriesX);
				graphView.addSeries(seriesY);
				graphView.addSeries(seriesZ);
				break;

			default:
				break;
			}
		}
	}

	public void onMagnetometerDataChanged(float magenticFieldValue) {
		lastMagnetometerData = magenticFieldValue;
		// Flushes only when the refresh interval has passed and samples are pending. A nonzero
		// xValue means counter is at least 1, so the divisions below never divide by zero. The
		// reading that triggers a flush is stored in lastMagnetometerData but not added to the
		// sum.
		if (System.currentTimeMillis() - lastUpdateTime > AppSettings.getInstance().getGraphRefreshRateValue() && xValue != 0) {
			timeValue++;
			lastUpdateTime = System.currentTimeMillis();
			// Setting the left edge to the lowest x still held in the series scrolls the view as
			// old points are dropped.
			graphViewViewport.setMinX(seriesX.getLowestValueX());
			// Each flush adds two points, -average then +average; e.g. counter 4 and xValue 20
			// give (t+1, -5) and (t+2, 5).
			seriesX.appendData(new DataPoint(timeValue, -xValue / counter), true, TIME_AXIS_MAX_VALUES / 5);
			timeValue++;
			seriesX.appendData(new DataPoint(timeValue, xValue / counter), true, TIME_AXIS_MAX_VALUES / 5);
			// With a limit of one point, the indicator keeps only its newest position, two steps
			// to the right of the trace.
			indicatorSeries.appendData(new DataPoint(timeValue + 2, xValue / counter), true, 1);
			if (currentGraphMode == GraphMode.MAGNETIC_FIELD_VECTORS) {
				seriesY.appendData(new DataPoint(timeValue, yValue / counter), true, TIME_AXIS_MAX_VALUES / 5);
				seriesZ.appendData(new DataPoint(timeValue, zValue / counter), true, TIME_AXIS_MAX_VALUES / 5);
			}
			counter = 0;
			xValue = 0;
			yValue = 0;
			zValue = 0;
		} else {
			counter++;
			if (currentGraphMode == GraphMode.MAGNETIC_FIELD_VECTORS) {
				xValue += magenticFieldValue;
			} else {
				xValue += magenticFieldValue;
			}
			yValue += 0;
			zValue += 0;
		}
	}

	public enum GraphRefreshRate {
		FASTEST(0), FAST(75), NORMAL(200), SLOW(350);

		public final long refreshRateValue;

		private GraphRefreshRate(long refreshRate) {
			refreshRateValue = refreshRate;
		}
	}

	public enum GraphMode {
		MAGNETIC_FIELD_VECTORS, MAGNETIC_FIELD_VALUE
	}
}
