/*
 * Rebuilds the phone's capture history from a desktop summary. Desktop captures are the source of
 * truth, and local records only fill in fields the desktop lacks. The summary's counts are passed
 * through clamped to zero or more, while its capture list is filtered for duplicates, deletions
 * and a received-at cutoff, then merged with local data by captureId. It also derives a claim
 * number from each display name, using a fixed digit pattern or the bare file name.
 */
package com.tordavia.mobile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class CapturesSyncReconciler {
    /**
     * Also caps how many merged records one reconcile can produce.
     */
    static final int MAX_LOCAL_HISTORY_RECORDS = 10000;

    /**
     * Matches a 5-2-8 digit group such as 12345-67-12345678. The lookarounds reject a match that
     * is part of a longer run of digits.
     */
    private static final Pattern STANDARD_CLAIM_PATTERN =
        Pattern.compile("(?<!\\d)(\\d{5}-\\d{2}-\\d{8})(?!\\d)");

    private CapturesSyncReconciler() {
    }

    /**
     * Immutable outcome of a reconcile: the records to keep plus the desktop's overall and
     * per-device counts for total, today and yesterday.
     */
    static final class Result {
        final JSONArray reconciledRecords;
        final int desktopTotalCount;
        final int desktopTodayCount;
        final int desktopYesterdayCount;
        final int desktopDeviceCount;
        final int desktopDeviceTodayCount;
        final int desktopDeviceYesterdayCount;

        Result(
            JSONArray reconciledRecords,
            int desktopTotalCount,
            int desktopTodayCount,
            int desktopYesterdayCount,
            int desktopDeviceCount,
            int desktopDeviceTodayCount,
            int desktopDeviceYesterdayCount
        ) {
            this.reconciledRecords = reconciledRecords;
            this.desktopTotalCount = desktopTotalCount;
            this.desktopTodayCount = desktopTodayCount;
            this.desktopYesterdayCount = desktopYesterdayCount;
            this.desktopDeviceCount = desktopDeviceCount;
            this.desktopDeviceTodayCount = desktopDeviceTodayCount;
            this.desktopDeviceYesterdayCount = desktopDeviceYesterdayCount;
        }
    }

    static Result reconcile(JSONArray localRecords, JSONObject desktopSummary) {
        return reconcile(localRecords, desktopSummary, 0L);
    }

    static Result reconcile(
        JSONArray localRecords,
        JSONObject desktopSummary,
        long desktopOrphanCutoffMillis
    ) {
        return reconcile(
            localRecords,
            desktopSummary,
            desktopOrphanCutoffMillis,
            null,
            null
        );
    }

    /**
     * With no summary, the local records are returned unchanged and both totals equal their
     * length. With a summary but no capture list, the local records are kept alongside the desktop
     * counts. Otherwise the result holds only desktop captures, so local records the desktop does
     * not list are dropped.
     */
    static Result reconcile(
        JSONArray localRecords,
        JSONObject desktopSummary,
        long desktopOrphanCutoffMillis,
        JSONObject confirmedRenames,
        Set<String> deletedCaptureIds
    ) {
        JSONArray local = localRecords != null ? localRecords : new JSONArray();
        if (desktopSummary == null) {
            return new Result(local, local.length(), 0, 0, local.length(), 0, 0);
        }

        int desktopTotal = Math.max(0, desktopSummary.optInt("totalCount", 0));
        int desktopToday = Math.max(0, desktopSummary.optInt("todayCount", 0));
        int desktopYesterday = Math.max(0, desktopSummary.optInt("yesterdayCount", 0));
        // The per-device counts default to the overall counts when the desktop omits them.
        // Negative values are clamped to zero.
        int desktopDeviceTotal = Math.max(0, desktopSummary.optInt("deviceCount", desktopTotal));
        int desktopDeviceToday = Math.max(0, desktopSummary.optInt("deviceTodayCount", desktopToday));
        int desktopDeviceYesterday = Math.max(0, desktopSummary.optInt("deviceYesterdayCount", desktopYesterday));
        JSONArray desktopCaptures = desktopSummary.optJSONArray("captures");
        if (desktopCaptures == null) {
            return new Result(
                local,
                desktopTotal,
                desktopToday,
                desktopYesterday,
                desktopDeviceTotal,
                desktopDeviceToday,
                desktopDeviceYesterday
            );
        }

        // When local entries repeat a captureId the first one wins. Entries with a blank ID can
        // never be matched.
        Map<String, JSONObject> localById = new HashMap<>();
        for (int i = 0; i < local.length(); i++) {
            JSONObject item = local.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("captureId", "").trim();
            if (!id.isEmpty() && !localById.containsKey(id)) {
                localById.put(id, item);
            }
        }

        JSONArray orphans = new JSONArray();
        Set<String> desktopCaptureIds = new HashSet<>();
        // The loop stops once 10000 merged records exist, so the remaining desktop captures are
        // ignored.
        for (int i = 0; i < desktopCaptures.length() && orphans.length() < MAX_LOCAL_HISTORY_RECORDS; i++) {
            JSONObject item = desktopCaptures.optJSONObject(i);
            if (item == null) continue;
            String captureId = item.optString("captureId", "").trim();
            String displayName = item.optString("fileName", "").trim();
            if (captureId.isEmpty() || displayName.isEmpty()) continue;
            // Duplicate desktop IDs are skipped after the first. The ID is recorded before the
            // deletion check, so a deleted ID is also counted as seen.
            if (!desktopCaptureIds.add(captureId)) continue;
            if (deletedCaptureIds != null && deletedCaptureIds.contains(captureId)) {
                continue;
            }

            JSONObject renameEntry = confirmedRenames != null
                ? confirmedRenames.optJSONObject(captureId) : null;
            String confirmedRenameName = renameEntry != null
                ? renameEntry.optString("newFileName", "").trim() : "";
            // A confirmed rename replaces the desktop name only when it differs other than by
            // letter case. For example, desktop "a.jpg" with rename "A.JPG" keeps "a.jpg".
            if (!confirmedRenameName.isEmpty()
                && !confirmedRenameName.equalsIgnoreCase(displayName)) {
                displayName = confirmedRenameName;
            }

            JSONObject matchedLocal = localById.get(captureId);
            JSONObject merged = new JSONObject();
            try {
                merged.put("originalName", matchedLocal != null
                    ? matchedLocal.optString("originalName", "") : "");
                merged.put("localPath", matchedLocal != null
                    ? matchedLocal.optString("localPath", "") : "");
                merged.put("claimNumber", matchedLocal != null
                    ? matchedLocal.optString("claimNumber", "") : "");
                merged.put("captureId", captureId);
                merged.put("displayName", displayName);
                merged.put("savedPath", item.optString("savedPath", ""));
                long mergedLength = matchedLocal != null
                    ? matchedLocal.optLong("dataLength", 0L) : 0L;
                // The desktop's dataLength wins when present. The local value is only the default,
                // and negatives become 0.
                mergedLength = item.optLong("dataLength", mergedLength);
                merged.put("dataLength", Math.max(0L, mergedLength));

                long desktopReceivedAt = item.optLong("receivedAt", 0L);
                // Only captures received after the cutoff are kept.
                if (desktopOrphanCutoffMillis > 0
                    && desktopReceivedAt > 0
                    && desktopReceivedAt <= desktopOrphanCutoffMillis) {
                    // This continue is inside the try, so a record that fails the cutoff is never
                    // added. A receivedAt of 0 never counts as too old.
                    continue;
                }

                // The local sentAt is used, falling back to the local timestamp and then 0, and
                // any positive desktop receivedAt overrides it.
                long sentAt = matchedLocal != null
                    ? matchedLocal.optLong("sentAt", matchedLocal.optLong("timestamp", 0L))
                    : 0L;
                if (desktopReceivedAt > 0) {
                    sentAt = desktopReceivedAt;
                }
                merged.put("sentAt", sentAt);
                String claimNumber = extractClaimFromFileName(displayName);
                // The local claim number is kept unless the display name yields one or is a
                // default timestamp name. In that second case the claim is cleared to empty.
                if (!claimNumber.isEmpty() || isDefaultTimestampName(displayName)) {
                    merged.put("claimNumber", claimNumber);
                }
                orphans.put(merged);
            } catch (Exception ignored) {
            }
        }
        return new Result(
            orphans,
            desktopTotal,
            desktopToday,
            desktopYesterday,
            desktopDeviceTotal,
            desktopDeviceToday,
            desktopDeviceYesterday
        );
    }

    /**
     * Returns "" for blank or default timestamp names, otherwise the first 5-2-8 digit match,
     * otherwise the whole trimmed base name. For example, "Roof 12345-67-12345678.jpg" gives
     * 12345-67-12345678, while "roof.jpg" gives "roof".
     */
    static String extractClaimFromFileName(String displayName) {
        if (displayName == null || displayName.trim().isEmpty()) return "";
        int dot = displayName.lastIndexOf('.');
        // Only the last extension is removed, and a leading dot is not treated as one, so ".jpg"
        // stays as it is.
        String base = (dot > 0 ? displayName.substring(0, dot) : displayName).trim();
        if (isDefaultTimestampName(displayName)) return "";
        Matcher matcher = STANDARD_CLAIM_PATTERN.matcher(base);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return base;
    }

    private static boolean isDefaultTimestampName(String displayName) {
        if (displayName == null) return false;
        // Locale.US keeps lowercasing independent of the device language, so the prefix test
        // behaves the same everywhere.
        String normalized = displayName.trim().toLowerCase(Locale.US);
        return normalized.startsWith("warranty_images_")
            || normalized.startsWith("tordavia_");
    }
}
