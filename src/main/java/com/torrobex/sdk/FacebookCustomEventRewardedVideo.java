/*
 * Adapts a third-party rewarded-video object of type s to the CECustomEventRewardedVideo contract.
 * requestAd reads the "placement" extra, builds that object, registers this class as its callback
 * and hands it an r built from the reward fields. The t and u callbacks then forward load, error,
 * click, impression, completion, dismissal and reward events to the stored listener. show and
 * onDestroy work on the same rewardedVideoAd field, so requestAd must succeed before show can
 * report anything but the not-ready error.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.a_2;
import com.facebook.ads.c;
import com.facebook.ads.r;
import com.facebook.ads.s;
import com.facebook.ads.t;
import com.facebook.ads.u;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCustomEventRewardedVideo extends CECustomEventRewardedVideo implements t, u 
{
	private static final String TAG = "FacebookCustomEventRewardedVideo";
	private s rewardedVideoAd = null;
	private CECustomEventRewardedVideoListener listener = null;
	/**
	 * Together with rewardAmount, passed to the object inside an r during requestAd and reused in
	 * onRewardServerSuccess, where this user id is reported back.
	 */
	private String rewardUserId = "";
	/**
	 * Kept as a string because it goes into the r object; onRewardServerSuccess parses it into the
	 * integer amount it reports.
	 */
	private String rewardAmount = "100";

	@Override
	public void requestAd(Context context, CECustomEventRewardedVideoListener listener, Map<String, Object> serverExtras, Map<String, Object> localExtras) 
	{
		String placementId = CustomEventUtil.getExtrasString("placement", serverExtras, localExtras);
		// On a missing placement, error 103 is reported and the method returns before the listener
		// field is replaced, so that field keeps whatever value it had before.
		if (placementId == null) 
		{
			Log.w(TAG, "Request ad failed, Placement id is null");
			CustomEventUtil.onError(listener, 103, "Request ad failed, Placement id is null");
			return;
		}
		Log.d(TAG, "Placement id is: " + placementId);
		// The listener is stored before this object is registered as the callback, so any event
		// forwarded after registration finds it.
		this.listener = listener;
		rewardedVideoAd = new s(context, placementId);
		rewardedVideoAd.a(this);
		rewardedVideoAd.a(new r(rewardUserId, rewardAmount));
		rewardedVideoAd.a();
	}

	@Override
	public void show() 
	{
		// Both checks must pass: the object must exist (requestAd succeeded and onDestroy has not
		// run) and d() must return true; otherwise error 101 "not ready" is sent.
		if (rewardedVideoAd != null && rewardedVideoAd.d()) 
		{
			// The boolean from b() alone decides between onAdShown and error 101.
			if (rewardedVideoAd.b()) 
			{
				Log.d(TAG, "Rewarded video ad show successfully");
                if (listener != null) 
                {
                    listener.onAdShown();
                }
			} 
			else 
			{
				Log.d(TAG, "Rewarded video ad the show failed");
				CustomEventUtil.onError(listener, 101, "Rewarded video ad the show failed");
			}
		} 
		else 
		{
			Log.d(TAG, "Rewarded video ad does not ready");
			CustomEventUtil.onError(listener, 101, "Rewarded video ad does not ready");
		}
	}

	@Override
	public void onDestroy() 
	{
		Log.d(TAG, "Rewarded video ad destroy");
		if (rewardedVideoAd != null) 
		{
			rewardedVideoAd.c();
			// After this, the field and the listener are both null, so a later show reports "not
			// ready" and the listener-guarded callbacks do nothing.
			rewardedVideoAd.a((t) null);
			rewardedVideoAd = null;
			listener = null;
		}
	}

	@Override
	public void onPause() 
	{
		Log.d(TAG, "onPause()");
	}

	@Override
	public void onResume() 
	{
		Log.d(TAG, "onResume()");
	}

	@Override
	public void onRewardedVideoCompleted() 
	{
		Log.d(TAG, "Rewarded video completed");
        if (listener != null) 
        {
            listener.onAdEnd();
        }
	}

	@Override
	public void onError(a_2 ad, c error) 
	{
		// With a null error, the static c.b value is logged in place of an error code.
		Log.d(TAG, "Failed to load rewarded video ad, Error: " + (error == null ? String.valueOf(c.b) : String.valueOf(error.a())));
		if (error == null) 
		{
			CustomEventUtil.onError(listener, 101, "Failed to load rewarded ad, AdError is null");
			return;
		}

		// 1001 is treated as no fill, anything else as a third-party error
		if (error.a() != 1001) 
		{
			CustomEventUtil.onError(listener, 105, error.a(), error.b());
		} 
		else 
		{
			CustomEventUtil.onError(listener, 102, error.a(), error.b());
		}
	}

	@Override
	public void onAdLoaded(a_2 ad) 
	{
		Log.d(TAG, "Rewarded video ad loaded successfully");
		if (listener != null) 
		{
			// Every successful load reports the same extra, {"provider":"FAN"}; the catch ignores
			// a JSONException from put.
			JSONObject extra = new JSONObject();
			try
			{
				extra.put("provider", "FAN");
			}
			catch(JSONException e) {}
			
			listener.onAdLoaded(extra);
		}
	}

	@Override
	public void onAdClicked(a_2 ad) 
	{
		Log.d(TAG, "Rewarded video ad clicked");
        if (listener != null) 
        {
            listener.onAdClicked();
        }
	}

	@Override
	public void onLoggingImpression(a_2 ad) 
	{
		Log.d(TAG, "Rewarded video ad impression");
		if (listener != null) 
		{
			listener.onAdImpression();
		}
	}

	@Override
	public void onRewardedVideoClosed() 
	{
		Log.d(TAG, "Rewarded video ad dismissed");
		listener.onAdDismissed();
	}

	@Override
	public void onRewardServerFailed() 
	{
		// A reward-server failure is only logged; the listener gets no call.
		Log.d(TAG, "Reward server failed");
	}

	@Override
	public void onRewardServerSuccess() 
	{
		// The default of 1 is kept if parsing fails: the field's "100" yields 100, while a
		// non-numeric string logs a stack trace and reports 1.
		int rewardAmount = 1;
        try 
        {
            rewardAmount = Integer.parseInt(this.rewardAmount);
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
            rewardAmount = 1;
        }
            
        if (listener != null) 
        {
        	listener.onAdRewarded(rewardUserId, "Reward", rewardAmount);
        }
	}
}
