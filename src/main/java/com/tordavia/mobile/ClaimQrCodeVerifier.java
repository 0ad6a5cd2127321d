/*
 * Reduces a batch of scanned QR payloads to at most one claim number. Each payload is searched for
 * a claim parameter, and its digits are normalized. Repeats collapse into one, so the caller gets
 * nothing, a conflict, or one hyphen-formatted number.
 */
package com.tordavia.mobile;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ClaimQrCodeVerifier {

    /**
     * Matches "claim" case-insensitively only at the start or after a non-alphanumeric character,
     * so "myclaim=5" is skipped. The value is digit runs joined by hyphens with optional spaces,
     * e.g. "CLAIM = 12345 - 67-890".
     */
    private static final Pattern CLAIM_PARAM_PATTERN = Pattern.compile(
            "(?i)(?:^|[^a-z0-9])claim\\s*=\\s*(\\d+(?:\\s*-\\s*\\d+)*)");

    private ClaimQrCodeVerifier() {
    }

    /**
     * Null or empty lists, and lists where no payload yields a claim, are ignored. Because numbers
     * are compared after normalizing, "claim=1234567890" and "claim=12345-67-890" count once,
     * while two different numbers give a conflict.
     */
    static Result fromReviewQrPayloads(List<String> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            return Result.ignored();
        }
        Set<String> claimNumbers = new LinkedHashSet<>();
        for (String payload : payloads) {
            String claimNumber = parseClaimNumber(payload);
            if (claimNumber != null) {
                claimNumbers.add(claimNumber);
            }
        }
        if (claimNumbers.isEmpty()) {
            return Result.ignored();
        }
        if (claimNumbers.size() > 1) {
            return Result.conflicting();
        }
        return Result.single(formatClaimNumber(claimNumbers.iterator().next()));
    }

    private static String parseClaimNumber(String payload) {
        if (payload == null) {
            return null;
        }
        Matcher matcher = CLAIM_PARAM_PATTERN.matcher(payload.trim());
        if (!matcher.find()) {
            return null;
        }
        // Only the first match in a payload is used, and non-digits are dropped, so "12345 -
        // 67-890" becomes "1234567890".
        String digits = matcher.group(1);
        StringBuilder normalized = new StringBuilder(digits.length());
        for (int i = 0; i < digits.length(); i++) {
            char value = digits.charAt(i);
            if (Character.isDigit(value)) {
                normalized.append(value);
            }
        }
        return normalized.length() == 0 ? null : normalized.toString();
    }

    /**
     * Eight or more digits are split 5-2-rest, e.g. "1234567890" becomes "12345-67-890"; shorter
     * values are returned unchanged.
     */
    private static String formatClaimNumber(String digitsOnly) {
        if (digitsOnly == null || digitsOnly.length() < 8) {
            return digitsOnly == null ? "" : digitsOnly;
        }
        return digitsOnly.substring(0, 5)
                + "-"
                + digitsOnly.substring(5, 7)
                + "-"
                + digitsOnly.substring(7);
    }

    static final class Result {
        final String claimNumber;
        final boolean conflictingClaims;

        private Result(String claimNumber, boolean conflictingClaims) {
            // claimNumber is never null; ignored and conflicting results both carry "" and differ
            // only in conflictingClaims.
            this.claimNumber = claimNumber == null ? "" : claimNumber;
            this.conflictingClaims = conflictingClaims;
        }

        static Result single(String claimNumber) {
            return new Result(claimNumber, false);
        }

        static Result conflicting() {
            return new Result("", true);
        }

        static Result ignored() {
            return new Result("", false);
        }
    }
}
