/*
 * Turns a JSON header into the exact text to sign: the domain line, then one "name=value" line per
 * field in SIGNED_FIELDS order. Absent fields are written with empty values, e.g. "deviceName=".
 */
package com.tordavia.mobile;

import org.json.JSONObject;

final class HeaderSignaturePayload {
    static final String DOMAIN = "tordavia-header-v2";

    /**
     * Order and spelling are part of the output: reordering, renaming or adding an entry changes
     * the string built for every header.
     */
    static final String[] SIGNED_FIELDS = new String[] {
            "protocolVersion",
            "authVersion",
            "deviceId",
            "deviceName",
            "pairingKey",
            "pairingToken",
            "sessionToken",
            "captureId",
            "timestamp",
            "width",
            "height",
            "format",
            "dataLength",
            "fileName",
            "command",
            "folderPath",
            "folderName",
            "bodySha256",
            "devicePublicKey"
    };

    private HeaderSignaturePayload() {
    }

    static String build(JSONObject header) {
        StringBuilder builder = new StringBuilder(DOMAIN).append('\n');
        for (String field : SIGNED_FIELDS) {
            builder.append(field)
                    .append('=')
                    .append(header.optString(field, ""))
                    .append('\n');
        }
        return builder.toString();
    }
}
