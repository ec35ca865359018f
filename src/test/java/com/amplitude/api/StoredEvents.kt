package com.amplitude.api

import android.content.Context
import org.json.JSONObject

/**
 * The events the Amplitude SDK has stored for upload, read from its own event table (the helper
 * the default client writes to, whatever context it was initialized with).
 */
fun storedAmplitudeEvents(context: Context): List<JSONObject> =
    DatabaseHelper.getDatabaseHelper(context).getEvents(-1, -1)
