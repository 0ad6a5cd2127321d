/*
 * Defines the shared string vocabulary of the link between the phone and the desktop: a frame
 * marker, payload formats, discovery and link message types, rejection reasons, response names and
 * command names. The peer compares these values as exact strings, so changing one breaks
 * compatibility with any desktop that expects the current spelling.
 */
package com.tordavia.mobile;

final class TordaViaWire {
    /**
     * Leading marker that identifies a TordaVia frame.
     */
    static final String FRAME_MAGIC = "CPS1";
    static final String FORMAT_JPEG = "JPEG";
    static final String FORMAT_PAIRING = "PAIRING";

    static final String TYPE_TORDAVIA_DISCOVERY = "tordavia-discovery";
    static final String TYPE_TORDAVIA_LINK = "tordavia-link";
    static final String TYPE_TORDAVIA_DESKTOP = "tordavia-desktop";

    /**
     * Reasons a connection or pairing attempt can be refused. They are compared against the reason
     * text the peer sends.
     */
    static final String REASON_DEVICE_KEY_REJECTED = "device-key-rejected";
    static final String REASON_DEVICE_BLOCKED = "device-blocked";
    static final String REASON_TRUSTED_DEVICE_REJECTED = "trusted-device-rejected";
    static final String REASON_PAIRING_RATE_LIMITED = "pairing-rate-limited";

    static final String RESPONSE_CAPTURE_ACK = "CAPTURE_ACK";
    static final String RESPONSE_CAPTURES_SYNC = "CAPTURES_SYNC";
    static final String RESPONSE_DESKTOP_SETTINGS = "DESKTOP_SETTINGS";

    /**
     * Command names sent to the desktop. Each is a plain, case-sensitive string.
     */
    static final String COMMAND_GET_CAPTURES_SYNC = "GET_CAPTURES_SYNC";
    static final String COMMAND_DELETE_CAPTURE = "DELETE_CAPTURE";
    static final String COMMAND_RENAME_CAPTURE = "RENAME_CAPTURE";
    static final String COMMAND_GET_CAPTURE_SUBFOLDERS = "GET_CAPTURE_SUBFOLDERS";
    static final String COMMAND_SELECT_CAPTURE_SUBFOLDER = "SELECT_CAPTURE_SUBFOLDER";
    static final String COMMAND_GET_FOLDERS = "GET_FOLDERS";
    static final String COMMAND_SELECT_FOLDER = "SELECT_FOLDER";
    static final String COMMAND_CREATE_FOLDER = "CREATE_FOLDER";
    static final String COMMAND_DESKTOP_WINDOW_OPEN = "DESKTOP_WINDOW_OPEN";
    static final String COMMAND_DESKTOP_WINDOW_CLOSE = "DESKTOP_WINDOW_CLOSE";
    static final String COMMAND_DESKTOP_WINDOW_TRAY = "DESKTOP_WINDOW_TRAY";
    static final String COMMAND_STAY_IN_TRAY_ON = "STAY_IN_TRAY_ON";
    static final String COMMAND_STAY_IN_TRAY_OFF = "STAY_IN_TRAY_OFF";
    static final String COMMAND_REMOVE_DEVICE = "REMOVE_DEVICE";

    private TordaViaWire() {
    }
}
