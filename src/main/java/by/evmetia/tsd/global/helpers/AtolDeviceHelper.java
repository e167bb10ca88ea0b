/*
 * Turns scanner broadcasts from one family of terminals into ScannerData with symbology flags. The
 * constructor picks the action, barcode extra and symbology extra by model, and one model has no
 * symbology extra. onScannerReceive strips a leading marker from the barcode and maps the
 * symbology name to a BarcodeType flag.
 */
package by.evmetia.tsd.global.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.BarcodeType;
import by.evmetia.tsd.global.ScannerData;

public class AtolDeviceHelper extends DeviceHelper {

    /**
     * Upper-cased model, fixed at construction.
     */
    String model;

    public AtolDeviceHelper(Context context) {
        super(context);
        model = App.deviceModel.toUpperCase();
        switch (model) {
            case "SMART.PRO": {
                BROADCAST_ACTION = "DATA_SCAN";
                BARCODE_EXTRA = "com.hht.emdk.datawedge.data_string";
                // An empty key makes onScannerReceive skip the symbology lookup.
                BARCODE_SYMBOLOGY = "";
                break;
            }
            default: {
                BROADCAST_ACTION = "com.obnovia.scanner.action.BARCODE_DECODING_BROADCAST";
                BARCODE_EXTRA = "EXTRA_BARCODE_DECODING_DATA";
                BARCODE_SYMBOLOGY = "EXTRA_BARCODE_DECODING_SYMBOLE";
            }
        }
    }

    @Override
    public ScannerData onScannerReceive(Context context, Intent intent) {
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        String barcode = extras.getString(BARCODE_EXTRA);
        if (barcode != null) {
            // A known leading marker of two characters or one character is dropped. For example,
            // 'è4601234567893' becomes '4601234567893'.
            if (barcode.startsWith("ГЁ")) {
                barcode = barcode.substring(2);
            } else if(barcode.startsWith("è")) {
                barcode = barcode.substring(1);
            }
        }
        logger.info(String.format("barcode '%s'", barcode));

        BarcodeType symbology = new BarcodeType();
        if(!BARCODE_SYMBOLOGY.isEmpty()) {
            symbology.symbologyName = extras.getString(BARCODE_SYMBOLOGY);
            if(symbology.symbologyName != null ) {
                // Names that match no case leave every flag false, while symbologyName still holds
                // the raw value.
                switch (symbology.symbologyName) {
                    case "CODE128": {
                        symbology.CODE128 = true;
                        break;
                    }
                    case "EAN13": {
                        symbology.EAN13 = true;
                        break;
                    }
                    case "EAN8": {
                        symbology.EAN8 = true;
                        break;
                    }
                    case "PDF417": {
                        symbology.PDF417 = true;
                        break;
                    }
                    case "DATAMATRIX": {
                        symbology.DATAMATRIX = true;
                        break;
                    }
                    case "QRCODE": {
                        symbology.QRCODE = true;
                    }
                }
            }
        }
        return new ScannerData(barcode, symbology);
    }
}
