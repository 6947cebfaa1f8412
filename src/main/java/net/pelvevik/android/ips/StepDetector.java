/*
 * Turns accelerometer readings into steps and passes each one to the ObservationProcessor, stamped
 * with the TimeHandler's time and the latest heading. start registers this listener for the
 * accelerometer, and for the rotation vector sensor when the device has one; stop unregisters it
 * from both. Rotation events only update the stored heading, so a step carries a null heading
 * until one has arrived. Accelerometer events run a peak-and-valley detector. start and stop are
 * synchronized, and start does nothing while already running.
 */
package net.pelvevik.android.ips;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.modules.Step;

/**
 * Detects the user's steps from the accelerometer, each with the device's heading where it has a
 * rotation vector sensor, and hands them to the {@link ObservationProcessor}.
 */
final class StepDetector implements SensorEventListener {

    /** A step is a peak of the acceleration above this, in m/s². */
    private static final double PEAK_THRESHOLD = 11.0;
    /** The acceleration falls below this between two steps. */
    private static final double VALLEY_THRESHOLD = 9.0;
    /**
     * A peak closer than this to the last accepted step is dropped: for peaks at 1000 and 1200 ms,
     * only the first counts.
     */
    private static final long MIN_STEP_INTERVAL_MS = 250;

    private final SensorManager sensorManager;
    private final TimeHandler timeHandler;
    private final ObservationProcessor observationProcessor;
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private boolean running = false;
    private boolean inPeak = false;
    private long lastStepTime = 0L;
    private Double heading;

    StepDetector(SensorManager sensorManager, TimeHandler timeHandler, EventManager eventManager,
                 ObservationProcessor observationProcessor) {
        this.sensorManager = sensorManager;
        this.timeHandler = timeHandler;
        this.observationProcessor = observationProcessor;
    }

    synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation != null) {
            sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    synchronized void stop() {
        running = false;
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.getOrientation(rotationMatrix, orientation);
            // The azimuth comes in radians from -π to π; adding 360 and taking the remainder maps
            // it onto 0–360, so -90° becomes 270°.
            heading = (Math.toDegrees(orientation[0]) + 360) % 360;
            return;
        }
        double magnitude = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1]
                + event.values[2] * event.values[2]);
        // Gravity, about 9.81 m/s², lies between the two thresholds, so a device at rest neither
        // starts nor ends a peak.
        if (magnitude < VALLEY_THRESHOLD) {
            inPeak = false;
        } else if (magnitude > PEAK_THRESHOLD && !inPeak) {
            // inPeak is set even when the interval check rejects the step, so a rejected peak must
            // also fall below 9 before another step can count.
            inPeak = true;
            long now = timeHandler.getCurrentTime();
            if (now - lastStepTime >= MIN_STEP_INTERVAL_MS) {
                lastStepTime = now;
                observationProcessor.processStep(new Step(now, heading));
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
