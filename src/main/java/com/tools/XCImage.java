package com.tools;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class XCImage implements Parcelable {
    public byte[] pixels; //图像的像素值
    public int width; //图像宽
    public int height; //图像高
    public Date timestamp; //抓拍时间
    public int format; //图像格式
    public int quality; //图像质量
    public String name; //图像名称
    public String path; //图像存储地址

    /**
     * Fields are read in the same order writeToParcel writes them. Changing one side without the
     * other shifts every later value.
     */
    public XCImage(Parcel in) {
        try {
            name = in.readString();
            path = in.readString();
            format = in.readInt();
            quality = in.readInt();
            width = in.readInt();
            height = in.readInt();
            timestamp = new Date(in.readLong());
            // The array is read with its parcelled length, which need not be width x height, and
            // may be null.
            pixels = in.createByteArray();
        } catch (Exception e) {
            // An exception fails creation instead of leaving the fields not yet read at their
            // defaults.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(format);
        dest.writeInt(quality);
        dest.writeInt(width);
        dest.writeInt(height);
        // Writing requires timestamp to be non-null.
        dest.writeLong(timestamp.getTime());
        dest.writeByteArray(pixels);
    }

    public static final Creator<XCImage> CREATOR = new Creator<XCImage>() {
        @Override
        public XCImage createFromParcel(Parcel in) {
            return new XCImage(in);
        }

        @Override
        public XCImage[] newArray(int size) {
            return new XCImage[size];
        }
    };
}
