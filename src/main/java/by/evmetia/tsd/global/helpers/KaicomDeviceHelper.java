/*
 * Parses this manufacturer's scan broadcasts: it reads the barcode and its symbology name from
 * string extras and sets the matching BarcodeType flag. The base receiver then cleans and delivers
 * the result.
 */
package by.evmetia.tsd.global.helpers;

import android.content.Context;
import android.content.Intent;

import by.evmetia.tsd.global.BarcodeType;
import by.evmetia.tsd.global.ScannerData;

public class KaicomDeviceHelper extends DeviceHelper {

    public KaicomDeviceHelper(Context context) {
        super(context);
        BROADCAST_ACTION = "cn.kaicom.pda.action.receivescan";
        BARCODE_EXTRA = "barcode";
        BARCODE_SYMBOLOGY = "symbology";
    }

    /**
     * Always returns a result, so the base receiver's own extra lookup is skipped for every
     * broadcast this helper receives.
     */
    @Override
    public ScannerData onScannerReceive(Context context, Intent intent) {
        BarcodeType barcodeType = new BarcodeType();

        String barcode = intent.getStringExtra(BARCODE_EXTRA);
        String symbology = intent.getStringExtra(BARCODE_SYMBOLOGY);
        logger.info(String.format("barcode '%s', symbology '%s'", barcode, symbology));

        barcodeType.symbologyName = symbology;

        // Matching ignores case, so "QR" and "qrcode" both set the QR flag. An unlisted symbology
        // such as "code128" keeps only its name, with no flag set.
        switch (symbology.toLowerCase()) {
            case "qrcode":
            case "qr":
                barcodeType.QRCODE = true;
                break;
            case "ean8":
                barcodeType.EAN8 = true;
                break;
            case "ean13":
                barcodeType.EAN13 = true;
                break;
            case "datamatrix":
                barcodeType.DATAMATRIX = true;
                break;
            case "pdf417":
                barcodeType.PDF417 = true;
                break;
        }

        return new ScannerData(barcode, barcodeType);
    }
}
