/*
 * Parcelable wrapper for an ad's single track-back id string. AdInfo nests it, and
 * LandingNavigatorTest expects the id in deep-link events under track_back_data.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackBackData implements Parcelable {
    // 广告回溯 id
    public String trackBackId;

    public TrackBackData() {
    }

    private TrackBackData(Parcel in) {
        trackBackId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trackBackId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrackBackData> CREATOR = new Creator<TrackBackData>() {
        @Override
        public TrackBackData createFromParcel(Parcel in) {
            return new TrackBackData(in);
        }

        @Override
        public TrackBackData[] newArray(int size) {
            return new TrackBackData[size];
        }
    };
}
