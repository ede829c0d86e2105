/*
 * Defines the listener for speech events, recipe step changes, stopping cooking and cooking timer
 * changes. SpeechCommand lists the commands a recognition result is reported with, including NONE.
 */
package com.ixvolix.android;

import com.ixvolix.android.model.CookingTimer;

import java.util.List;

public interface RecognitionCallback {

    public enum SpeechCommand {
        ADD_FAVORITE,
        ALL_INGREDIENTS,
        BACK,
        COOKING_START,
        COOKING_STOP,
        DEMO_START,
        EXAMPLE_RECIPES,
        FIND_RECIPES,
        HELP,
        HELP_CLOSE,
        HOW_MANY,
        LOAD_RECIPE,
        MORE_INGREDIENTS,
        MY_FAVORITES,
        NEXT,
        NO,
        NONE,
        REMOVE_FAVORITE,
        REPEAT,
        RESTART,
        SCREEN_OFF,
        SCREEN_ON,
        SCROLL_UP,
        SCROLL_DOWN,
        SEARCH_FOR,
        SHOW_INGREDIENTS,
        SHOW_STEPS,
        STEP,
        TIMER_ADD,
        TIMER_READ,
        TIMER_REMOVE,
        TIMER_RESTART,
        TIMER_SHOW,
        TIMER_START,
        TIMER_STOP,
        VOLUME_DOWN,
        VOLUME_MAX,
        VOLUME_UP,
        YES
    }

    void onInitialize();

    void onStartListening();

    void onStopListening();

    void onStopSpeaking();

    void onStartSpeaking();

    /**
     * Gets the list of recognized strings together with the SpeechCommand value reported for them.
     */
    void onRecognitionFinished(List<String> result, SpeechCommand command);

    void onChangeStep(int step);

    void onStopCooking();

    void onStartTimer(CookingTimer timer);

    void onStopTimer(CookingTimer timer);

    void onAddTimer(CookingTimer timer);

    void onRemoveTimer(CookingTimer timer);

    void onShowTimer(CookingTimer timer);

    void onReadTimer(List<CookingTimer> timers);

    /**
     * Called with the timer that ticked.
     */
    void onTimerTick(CookingTimer timer);
}
