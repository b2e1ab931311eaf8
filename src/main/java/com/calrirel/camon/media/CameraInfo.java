package com.calrirel.camon.media;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera the service offers: its name, its id and the frame sizes it delivers.
 */
public class CameraInfo implements Parcelable {

    private final String mName;
    private final int mId;
    private final List<Point> mSizes;

    public CameraInfo(String name, int id, List<Point> sizes) {
        mName = name;
        mId = id;
        mSizes = sizes != null ? sizes : new ArrayList<>();
    }

    private CameraInfo(Parcel in) {
        mName = in.readString();
        mId = in.readInt();
        mSizes = in.createTypedArrayList(Point.CREATOR);
    }

    public String getName() {
        return mName;
    }

    public int getId() {
        return mId;
    }

    public List<Point> getSizes() {
        return mSizes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mName);
        out.writeInt(mId);
        out.writeTypedList(mSizes);
    }

    public static final Creator<CameraInfo> CREATOR = new Creator<CameraInfo>() {
        @Override
        public CameraInfo createFromParcel(Parcel in) {
            return new CameraInfo(in);
        }

        @Override
        public CameraInfo[] newArray(int size) {
            return new CameraInfo[size];
        }
    };
}
