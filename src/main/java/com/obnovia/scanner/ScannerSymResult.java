package com.obnovia.scanner;

/**
 * Receives a scan from the scanner service: XcBarcodeScanner hands on each
 * IScannerSymResultCallBack.onResult to it.
 */
public interface ScannerSymResult {
    void onResult(String name, String symbology);
}
