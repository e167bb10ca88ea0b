/*
 * Parcelable record of a barcode's symbology name, its numeric value and six format flags. It
 * travels between components inside ScannerData. The parcel constructor must read fields in the
 * same order that writeToParcel writes them: string, int, then a six-element boolean array.
 */
package by.evmetia.tsd.global;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Barcode type variant.
 * Теперь содержит просто расшифровку типа штрихкода
 */
public class BarcodeType implements Parcelable {

    /**
     * Barcode type name
     */
    public String symbologyName = "";

    /*
     * Barcode type value
     */
    public Integer symbologyValue = 0;

    /**
     * These are independent flags, so more than one can be set. toString reports only the first
     * true one.
     */
    public boolean EAN8 = false;
    public boolean EAN13 = false;
    public boolean DATAMATRIX = false;
    public boolean PDF417 = false;
    public boolean QRCODE = false;
    public boolean CODE128 = false;

    public BarcodeType() {
    }

    /**
     * Read BarcodeType type
     * from stream
     *
     * @param parcel Parcel stream
     */
    public BarcodeType(Parcel parcel) {
        symbologyName = parcel.readString();
        symbologyValue = parcel.readInt();

        // The array positions are EAN8, EAN13, DATAMATRIX, PDF417, QRCODE and CODE128, matching
        // the array built in writeToParcel.
        boolean[] b = new boolean[6];
        parcel.readBooleanArray(b);
        EAN8 = b[0];
        EAN13 = b[1];
        DATAMATRIX = b[2];
        PDF417 = b[3];
        QRCODE = b[4];
        CODE128 = b[5];

    }

    /**
     * Used by Parcel.readParcelable in ScannerData to rebuild the type from the stream.
     */
    public static final Creator<BarcodeType> CREATOR = new Creator<BarcodeType>() {
        @Override
        public BarcodeType createFromParcel(Parcel in) {
            return new BarcodeType(in);
        }

        @Override
        public BarcodeType[] newArray(int size) {
            return new BarcodeType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        String result = "BarcodeType {";
        result += " Name=" + (symbologyName != null ? "\"" + symbologyName + "\"" : "null");
        result += ", Value=" + (symbologyValue != null ? symbologyValue : "null");
        // The checks follow the order EAN8 to CODE128, so a value with several flags is reported
        // by the earliest one.
        if (EAN8) result += ", Type=EAN8";
        else if (EAN13) result += ", Type=EAN13";
        else if (DATAMATRIX) result += ", Type=DATAMATRIX";
        else if (PDF417) result += ", Type=PDF417";
        else if (QRCODE) result += ", Type=QRCODE";
        else if (CODE128) result += ", Type=CODE128";
        result += "}";
        return result;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Any change to this order has to be mirrored in the Parcel constructor, or the fields
        // will be read into the wrong members.
        parcel.writeString(symbologyName);
        parcel.writeInt(symbologyValue);
        parcel.writeBooleanArray(new boolean[]{EAN8, EAN13, DATAMATRIX, PDF417, QRCODE, CODE128});
    }
}
