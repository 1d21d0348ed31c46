/*
 * Smooths a stream of readings one sample at a time with a scalar Kalman-style update, and ignores
 * any reading more than 20 away from the last output.
 */
package kr.co.fenvalix.doorlock.service;

/**
 * One dimensional Kalman-style smoothing. processNoise and measurementNoise are static, so all
 * instances share them and every constructor resets them.
 */
public class SignalFilter {
    /** 过程噪声 */
    private static double processNoise;
    /** 测量噪声 */
    private static double measurementNoise;
    private boolean enabled;
    private boolean firstSample;
    private double basis;
    private double variance;
    private double lastInput;
    private double lastGain;
    private double filtered;
    private double errorCovariance;
    private double scale;

    public SignalFilter() {
        this.enabled = true;
        this.firstSample = true;
        processNoise = 0.125;
        measurementNoise = 0.8;
        this.scale = 1.0D;
    }

    public double filter(double n) {
        // The first reading seeds the estimate, so it comes back unchanged.
        if (this.firstSample) {
            this.basis = n;
            this.variance = 0.5;
            this.firstSample = false;
        } else if (Math.abs(this.filtered - n) > 20.0D) {
            return filtered;
        } else {
            basis = filtered;
            this.variance = this.errorCovariance + processNoise;
        }

        this.lastInput = n;
        // For example, a first reading of -60 gives -60 with covariance about 0.308. A next
        // reading of -70 then gives a gain of 0.433/1.233, about 0.351, and an output of about
        // -63.5.
        this.lastGain = this.variance / (this.variance + measurementNoise);
        this.filtered = this.basis + this.lastGain * (n - this.basis);
        this.errorCovariance = (1.0D - this.lastGain) * this.variance;

        return this.filtered;
    }
}
