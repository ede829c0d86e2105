package com.ixvolix.android.model;

import android.os.CountDownTimer;

import java.io.Serializable;

/**
 * Plain model for one countdown; the running flag and secondsLeft are only changed through the
 * setters, never by the timer itself.
 */
public class CookingTimer implements Serializable {

    private transient CountDownTimer countDownTimer;
    private int startingSeconds;
    private int secondsLeft;
    private boolean running;
    private RecipeStep recipeStep;
    private int stepNumber;

    /**
     * Leaves stepNumber at 0 and recipeStep null.
     */
    public CookingTimer(int seconds) {
        this.startingSeconds = seconds;
        this.secondsLeft = seconds;
    }

    public CookingTimer(int seconds, int stepNumber, RecipeStep recipeStep) {
        this.startingSeconds = seconds;
        this.secondsLeft = seconds;
        this.stepNumber = stepNumber;
        this.recipeStep = recipeStep;
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public void setCountDownTimer(CountDownTimer countDownTimer) {
        this.countDownTimer = countDownTimer;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public int getStartingSeconds() {
        return startingSeconds;
    }

    @Override
    public String toString() {
        // Only the remaining seconds, e.g. "90".
        return secondsLeft + "";
    }

    /**
     * Get number of seconds left on this Timer
     *
     * @return int secondsLeft
     */
    public int getSecondsLeft() {
        return secondsLeft;
    }

    /**
     * Set number of seconds left on this Timer
     *
     * @param secondsLeft
     */
    public void setSecondsLeft(int secondsLeft) {
        this.secondsLeft = secondsLeft;
    }

    /**
     * Get recipe step associated with this timer
     *
     * @return RecipeStep recipeStep
     */
    public RecipeStep getRecipeStep() {
        return recipeStep;
    }

    /**
     * Get the step number for CookingTimer
     *
     * @return int stepNumber
     */
    public int getStepNumber() {
        return stepNumber;
    }
}
