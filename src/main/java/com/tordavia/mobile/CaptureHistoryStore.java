/*
 * The phone's capture history, kept as JSON in tordavia_prefs: the records the desktop
 * acknowledged (the fields CapturesSyncReconciler reads: captureId, originalName, localPath,
 * claimNumber, displayName, dataLength, sentAt), the captures still pending (not acknowledged), the
 * desktop's counts from the last CAPTURES_SYNC, and the confirmed renames and deleted ids that the
 * next reconcile must respect. Methods are synchronized: the UI and the link worker both use it.
 */
package com.tordavia.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

final class CaptureHistoryStore {
    private static final String PREF_HISTORY = "capture_history";
    private static final String PREF_PENDING = "pending_captures";
    private static final String PREF_COUNTS = "capture_counts";
    private static final String PREF_RENAMES = "confirmed_renames";
    private static final String PREF_DELETED = "deleted_capture_ids";

    private final SharedPreferences prefs;

    CaptureHistoryStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(TordaViaDesignSystem.PREFS_NAME, Context.MODE_PRIVATE);
    }

    synchronized JSONArray history() {
        return array(PREF_HISTORY);
    }

    synchronized JSONArray pending() {
        return array(PREF_PENDING);
    }

    /** today, yesterday and total from the last CAPTURES_SYNC. */
    synchronized JSONObject counts() {
        return object(PREF_COUNTS);
    }

    synchronized void addAcknowledged(JSONObject record) {
        JSONArray history = history();
        history.put(record);
        prefs.edit().putString(PREF_HISTORY, history.toString()).commit();
        removePending(record.optString("localPath"));
    }

    synchronized void addPending(JSONObject capture) {
        removePending(capture.optString("localPath"));
        JSONArray pending = pending();
        pending.put(capture);
        prefs.edit().putString(PREF_PENDING, pending.toString()).commit();
    }

    synchronized void removePending(String localPath) {
        JSONArray kept = new JSONArray();
        JSONArray pending = pending();
        for (int i = 0; i < pending.length(); i++) {
            JSONObject item = pending.optJSONObject(i);
            if (item != null && !item.optString("localPath").equals(localPath)) kept.put(item);
        }
        prefs.edit().putString(PREF_PENDING, kept.toString()).commit();
    }

    synchronized void confirmRename(String captureId, String newFileName) throws JSONException {
        JSONObject renames = object(PREF_RENAMES);
        renames.put(captureId, new JSONObject().put("newFileName", newFileName));
        prefs.edit().putString(PREF_RENAMES, renames.toString()).commit();
    }

    synchronized void markDeleted(String captureId) {
        JSONArray deleted = array(PREF_DELETED);
        deleted.put(captureId);
        prefs.edit().putString(PREF_DELETED, deleted.toString()).commit();
    }

    /** Rebuilds the history from a CAPTURES_SYNC answer and keeps its counts. */
    synchronized CapturesSyncReconciler.Result reconcile(JSONObject summary) throws JSONException {
        JSONArray deleted = array(PREF_DELETED);
        Set<String> deletedIds = new HashSet<>();
        for (int i = 0; i < deleted.length(); i++) deletedIds.add(deleted.optString(i));
        // No cutoff: every capture the desktop still lists belongs in the history.
        CapturesSyncReconciler.Result result = CapturesSyncReconciler.reconcile(
                history(), summary, 0L, object(PREF_RENAMES), deletedIds);
        JSONObject counts = new JSONObject()
                .put("today", result.desktopTodayCount)
                .put("yesterday", result.desktopYesterdayCount)
                .put("total", result.desktopTotalCount);
        prefs.edit()
                .putString(PREF_HISTORY, result.reconciledRecords.toString())
                .putString(PREF_COUNTS, counts.toString())
                .commit();
        return result;
    }

    private JSONArray array(String key) {
        try {
            return new JSONArray(prefs.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private JSONObject object(String key) {
        try {
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
