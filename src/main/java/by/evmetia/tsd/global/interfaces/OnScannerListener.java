/*
 * Single-method callback through which a listener is handed each ScannerData.
 */
package by.evmetia.tsd.global.interfaces;

import by.evmetia.tsd.global.ScannerData;

public interface OnScannerListener {
    void onScanner(ScannerData data);
}
