// Stand-in for Google Mobile Ads 20's OnUserEarnedRewardListener (Mobile Ads 20+ is not served).
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(@NonNull RewardItem rewardItem);
}
