/*
 * Lets a list entry pass between Android components as a Parcel, flattening the four inherited
 * fields and rebuilding them in the same order.
 */
package com.lanlera.callblocker.db.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BlackWhiteListModel extends BaseListItem implements Parcelable {
    public static final Creator<BlackWhiteListModel> CREATOR = new Creator<BlackWhiteListModel>() {
        @Override
        public BlackWhiteListModel createFromParcel(Parcel source) {
            BlackWhiteListModel blackWhiteListModel = new BlackWhiteListModel();
            // Fields are read in exactly the order writeToParcel writes them: long id, int type,
            // then name and number; changing one side without the other corrupts every field after
            // the change.
            blackWhiteListModel.id = source.readLong();
            blackWhiteListModel.type = source.readInt();
            blackWhiteListModel.name = source.readString();
            blackWhiteListModel.number = source.readString();
            return blackWhiteListModel;
        }

        @Override
        public BlackWhiteListModel[] newArray(int size) {
            return new BlackWhiteListModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeString(this.number);
    }
}
