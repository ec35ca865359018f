/*
 * Tracks the current step of the player gesture tutorial in its own preferences file, stored as a
 * TutorialStep name under that enum's class name as the key.
 */
package settings;

import android.content.Context;

public class GestureHintType extends PreferencesBase {
    public enum TutorialStep {
        DOUBLE_TAP,
        VERTICAL_SLIDE,
        HORIZONTAL_SLIDE,
        FINISH
    }

    public GestureHintType(Context context) {
        super(context, "PlayerTutorialSetting");
    }

    public String getStep() {
        // Defaults to the first step, DOUBLE_TAP.
        return this.preferences.getString(TutorialStep.class.getName(), TutorialStep.values()[0].name());
    }

    public void advanceStep() {
        int currentIndex = TutorialStep.valueOf(getStep()).ordinal();
        // FINISH is the last step, so calling this once FINISH is reached changes nothing.
        if (currentIndex < TutorialStep.values().length - 1) {
            this.preferences.edit().putString(TutorialStep.class.getName(), TutorialStep.values()[currentIndex + 1].name()).apply();
        }
    }
}
