package com.welrotec.bms.scan;

/**
 * Where a scan was asked for. The scanner is only opened from the app's own map screen, so no
 * caller hands it a request to answer.
 */
enum SourceType {
    NONE
}
