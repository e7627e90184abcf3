/*
 * Eases a double from its current value toward a target over time, driven by a Swing Timer that
 * calls actionPerformed about every 15 ms. animateTo records the start value, target and start
 * time and starts the timer. Each tick computes the eased progress and passes the new value to the
 * listener. The final tick snaps to the target, stops the timer and calls the optional completion
 * listener. Calling animateTo again mid-run restarts from the value reached so far.
 */
package de.lanteno.swing.animation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Animator implements ActionListener {
    private static final Logger log = LoggerFactory.getLogger(Animator.class);
    /**
     * currentValue is what getCurrentValue returns and where the next animateTo starts from.
     */
    private double currentValue;
    private double startValue;
    private double targetValue;
    private long startTime;
    private int duration;
    private final Function<Double, Double> easing;
    private final Consumer<Double> listener;
    private final Consumer<Double> completionListener;
    private Timer timer;

    public Animator(double initialValue, int duration, Consumer<Double> listener) {
        // Defaults to easeOutCubic and no completion listener.
        this(initialValue, duration, Easing.easeOutCubic, listener, null);
    }

    public Animator(double initialValue, int duration, Function<Double, Double> easing, Consumer<Double> listener) {
        this(initialValue, duration, easing, listener, null);
    }

    public Animator(double initialValue, int duration, Function<Double, Double> easing, Consumer<Double> listener, Consumer<Double> completionListener) {
        this.currentValue = initialValue;
        this.startValue = initialValue;
        this.targetValue = initialValue;
        this.duration = duration;
        this.easing = easing;
        this.listener = listener;
        this.completionListener = completionListener;
        // Coalescing merges ticks that pile up on a busy event thread, so a slow frame yields one
        // update, not a burst.
        timer = new Timer(15, this);
        timer.setRepeats(true);
        timer.setCoalesce(true);
    }

    public void animateTo(final double targetValue, final int duration) {
        // A target equal to the current value is ignored, even while the timer is running toward
        // another target.
        if (targetValue != currentValue) {
            startValue = currentValue;
            this.targetValue = targetValue;
            startTime = System.currentTimeMillis();
            if (duration > 0) {
                this.duration = duration;
                if (!timer.isRunning())
                    timer.start();
            } else {
                // With no positive duration the value jumps straight to the target, and no
                // listener is called for this jump.
                if (timer.isRunning())
                    timer.stop();
                currentValue = targetValue;
            }
        }
    }

    /**
     * Passes duration 0, so this overload always jumps instantly rather than animating.
     */
    public void animateTo(final double targetValue) {
        this.animateTo(targetValue,0);
    }

    public void stop() {
        timer.stop();
    }

    public double getCurrentValue() {
        return currentValue;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Progress is elapsed time over duration. Animating from 0 to 100 over 300 ms, after 150
        // ms the ratio is 0.5, easeOutCubic gives 1 - 0.5³ = 0.875, and the value is 87.5.
        long time = System.currentTimeMillis() - startTime;
        double advance = easing.apply(((double) time) / duration);
        // Once the elapsed time reaches the duration, the eased value is dropped and the exact
        // target is used, so the final value is the target whatever the easing result or timer
        // lag.
        if (time - duration >= 0) {
            timer.stop();
            currentValue = targetValue;
            listener.accept(currentValue);
            log.trace("Completing to {}", currentValue);
            if (completionListener != null)
                completionListener.accept(currentValue);
        } else {
            currentValue = startValue + advance * (targetValue - startValue);
            log.trace("Progress {}", currentValue);
            listener.accept(currentValue);
        }
    }

}
