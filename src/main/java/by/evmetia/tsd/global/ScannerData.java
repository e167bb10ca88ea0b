/*
 * Parcelable scan event that carries the barcode text, its BarcodeType and an optional lot id.
 * Barcode.parseBarcode reads the text from it. The parcel constructor and writeToParcel must keep
 * the same field order: barcode, type, idLot.
 */
package by.evmetia.tsd.global;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Structure that represents a scanned barcode
 */
public class ScannerData implements Parcelable {
    /**
     * Barcode type info
     */
    public BarcodeType type;

    /**
     * Barcode variant
     */
    public String barcode;

    /**
     * Идентификатор лота
     */
    @SuppressWarnings("unused")
    public String idLot;

    public ScannerData(String barcode, BarcodeType type) {
        this.barcode = barcode;
        this.type = type;
    }

    /**
     * Gets an empty BarcodeType with no flags set, so type is never null from this constructor.
     */
    public ScannerData(String barcode) {
        this.barcode = barcode;
        this.type = new BarcodeType();
    }

    /**
     * Read ScannerData type
     * from stream
     *
     * @param parcel Parcel stream
     */
    public ScannerData(Parcel parcel) {
        this.barcode = parcel.readString();
        // Uses BarcodeType's own class loader so that its CREATOR can be found when the object is
        // unparcelled.
        this.type = parcel.readParcelable(BarcodeType.class.getClassLoader());
        this.idLot = parcel.readString();
    }

    public static final Creator<ScannerData> CREATOR = new Creator<ScannerData>() {
        @Override
        public ScannerData createFromParcel(Parcel in) {
            return new ScannerData(in);
        }

        @Override
        public ScannerData[] newArray(int size) {
            return new ScannerData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        String result = "ScannerData {";
        // Prints only the barcode, with null or empty shown as ''. Type and lot id are left out.
        result += " barcode ='" + (TextUtils.isEmpty(barcode) ? "" : barcode) + '\'';
        result += "}";
        return result;
    }

    /**
     * Writes variant to stream
     *
     * @param parcel the parcel
     * @param i      flags
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(barcode);
        // Nested through BarcodeType.writeToParcel. This must stay between barcode and idLot to
        // match the reader.
        parcel.writeParcelable(type, 0);
        parcel.writeString(idLot);
    }
}
