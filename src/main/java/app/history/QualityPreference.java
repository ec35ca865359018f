/*
 * Stores the chosen streaming quality as an int in a private SharedPreferences file, and maps each
 * Quality to a display label and a pixel height. getQuality reads the stored value and, for
 * accounts that are neither premium nor trial, turns HD or FULL_HD into SD and writes that back.
 * Stored ints with no matching constant resolve to AUTO.
 */
package app.history;

import android.content.Context;
import android.content.SharedPreferences;

import account.AccountSession;

public class QualityPreference {
    private SharedPreferences preferences;

    private Context context = null;

    public enum Quality {
        AUTO(0),
        LD(1),
        SD(2),
        HD(3),
        FULL_HD(4),
        ;
        private int value;

        Quality(int value) {
            this.value = value;
        }

        /**
         * Linear scan over the constants; an unmatched value such as 7 or -1 returns AUTO.
         */
        public static Quality fromValue(int value) {
            for (Quality q : Quality.values()) {
                if (q.getValue() == value) {
                    return q;
                }
            }

            return AUTO;
        }

        public int getValue() {
            return value;
        }


        /**
         * AUTO matches no branch and returns 0; the others give 360, 480, 720 or 1080.
         */
        public int getHeight() {
            if (LD.value == this.getValue()) {
                return 360;
            } else if (SD.value == this.getValue()) {
                return 480;
            } else if (HD.value == this.getValue()) {
                return 720;
            } else if (FULL_HD.value == this.getValue()) {
                return 1080;
            }

            return 0;
        }
    }

    public QualityPreference(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(QualityPreference.class.getName(), Context.MODE_PRIVATE);
    }

    public static String qualityLabel(Quality quality) {
        // Any quality not matched earlier, which leaves only FULL_HD, gets "1080p".
        return quality == Quality.AUTO ? "auto"
                : quality == Quality.LD ? "360p"
                : quality == Quality.SD ? "480p"
                : quality == Quality.HD ? "720p"
                : "1080p";
    }

    public Quality getQuality() {
        // default is AutoQuality
        Quality quality = Quality.AUTO;
        // A missing key falls back to 0, which fromValue maps to AUTO.
        int qualityValue = this.preferences.getInt("QUALITY", quality.getValue());
        // user cannot stream HD or FullHD unless premium
        if (!AccountSession.getSharedInstance().isPremiumOrTrial()) {
            // The declared values 0 to 4 equal the ordinals, so stored values 3 (HD) and 4
            // (FULL_HD) trigger the reset.
            if (qualityValue >= Quality.HD.ordinal()) {
                // reset to SD
                qualityValue = Quality.SD.ordinal();
                // The downgrade is persisted, so SD stays stored until setQuality is called again,
                // even if the account later becomes premium.
                this.setQuality(Quality.SD);
            }
        }

        quality = Quality.fromValue(qualityValue);
        return quality;
    }

    public void setQuality(Quality quality) {
        this.preferences.edit().putInt("QUALITY", quality.getValue()).apply();
    }
}
