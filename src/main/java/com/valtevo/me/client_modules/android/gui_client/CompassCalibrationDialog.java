/*
 * Shows a calibration dialog that listens to the first orientation sensor while the dialog is
 * visible. When calibration looks complete, it swaps the instruction pane for a done pane.
 * onCreate inflates the layout and records the start time, onStart registers this dialog as the
 * sensor listener, and onStop unregisters it. onSensorChanged adds up signed rotation across the
 * 0/360 seam and, like onAccuracyChanged, passes the accuracy to checkAccuracy. That check
 * finishes calibration: it stops listening, vibrates and switches panes. dialogResultOk reports
 * whether the OK button closed the dialog.
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.service.Logger;

import java.util.List;

public class CompassCalibrationDialog extends Dialog implements
	SensorEventListener {

    /**
     * Total signed degrees of turning that count as calibration while accuracy is still low; 1080
     * is three full turns, since each step is brought into the range -180..180 before it is added.
     */
    private static final float MIN_ROTATION = 1080;
    /**
     * Milliseconds that must pass after onCreate before any completion check can succeed, even at
     * good accuracy.
     */
    private static final long MIN_CALIBRATION_TIME = 6000;

    private SensorManager sensorManager;
    private long startTime;
    /**
     * Sum of normalized bearing steps; stays 0 until the second reading arrives.
     */
    private float rotationDelta = 0;
    /**
     * -1 marks that no reading has been seen yet; real bearings are taken from values[0].
     */
    private float lastBearing = -1;
    private Vibrator vibrator;

    /**
     * Set only by the OK button; closing by back or by touching outside leaves it false.
     */
    private boolean dialogOK = false;

    public CompassCalibrationDialog(Context context) {
	super(context);

	// onCreate reads the OK label through getOwnerActivity, which returns an activity only if one
	// was set here.
	if (context instanceof Activity) {
	    setOwnerActivity((Activity) context);
	}

	// Has to happen before the content view is set, which onCreate does later.
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	sensorManager = (SensorManager) context
		.getSystemService(Context.SENSOR_SERVICE);
	vibrator = (Vibrator) context
		.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void onStart() {
	List<Sensor> sensors = sensorManager
		.getSensorList(Sensor.TYPE_ORIENTATION);
	// Only the first orientation sensor is used; with none, the dialog dismisses itself instead of
	// waiting for events that cannot come.
	if (sensors != null && sensors.size() >= 1) {
	    sensorManager.registerListener(this, sensors.get(0),
		    SensorManager.SENSOR_DELAY_NORMAL);
	} else {
	    Log.d(AndroidSettings.LOG_TAG,
		    "[CompassCalibrationDialog] Called albeit no compass available. Aborted.");
	    dismiss();
	}

	super.onStart();
    }

    @Override
    protected void onStop() {
	stopSensoring();

	super.onStop();
    }

    private void stopSensoring() {
	sensorManager.unregisterListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(ResourceTranslator
		.getLayoutId("aq_compass_dialog"));

	setCancelable(true);
	setCanceledOnTouchOutside(true);

	Button okButton = (Button) findViewById(ResourceTranslator
		.getWidgetId("but_ok"));
	okButton.setText(getOwnerActivity().getString(
		android.R.string.ok));
	okButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		dialogOK = true;
		dismiss();
	    }
	});

	View calibratedPane = findViewById(ResourceTranslator
		.getWidgetId("calibrate_done"));
	// The done pane starts hidden, and only checkAccuracy reveals it.
	calibratedPane.setVisibility(View.GONE);

	// Start of the minimum calibration window that checkAccuracy measures against.
	startTime = System.currentTimeMillis();
    }

    public boolean dialogResultOk() {
	return dialogOK;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	checkAccuracy(accuracy);
    }

    public void onSensorChanged(SensorEvent event) {

	if (Logger.ENABLE_LOGGING) {
	    Log.d(AndroidSettings.LOG_TAG, "[CompassCalibrateDialog] update: "
		    + event.values[0] + " (" + event.accuracy + ")");
	}

	// The first reading only seeds lastBearing, so no rotation is counted from the -1 start value.
	if (rotationDelta == 0 && lastBearing == -1) {
	    lastBearing = event.values[0];
	} else {
	    // A step across north counts as the short way round, so whole turns add up.
	    float step = event.values[0] - lastBearing;
	    // Example: from 350 to 10 the raw step 10 - 350 = -340 becomes +20.
	    if (step > 180) step -= 360; else if (step < -180) step += 360;
	    rotationDelta += step;
	    lastBearing = event.values[0];
	}

	checkAccuracy(event.accuracy);
    }

    private void checkAccuracy(int accuracy) {
	// Example: at low accuracy, the panes switch only after 6 s have passed and the user has
	// turned three full times in one direction overall; medium or better accuracy alone is enough
	// once the 6 s are over.
	if ((accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM || Math
		.abs(rotationDelta) >= MIN_ROTATION)
		&& System.currentTimeMillis() - startTime > MIN_CALIBRATION_TIME) {
	    stopSensoring();
	    vibrator.vibrate(50);

	    View calibratePane = findViewById(ResourceTranslator
		    .getWidgetId("calibrate_pane"));
	    calibratePane.setVisibility(View.GONE);
	    View calibratedPane = findViewById(ResourceTranslator
		    .getWidgetId("calibrate_done"));
	    calibratedPane.setVisibility(View.VISIBLE);
	}
    }
}
