/*
 * Holds a Parcelable copy of a Person for model-release lists. It copies fields from a Person,
 * passes between Android components as a Parcel, and sorts by name. Equality is decided by id, and
 * a free-text query filters entries by name. An id of -1 means unassigned, and equals switches
 * from local id to server id when either side has none.
 */
package com.quarolin.lite.modelrelease.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.quarolin.lite.entity.Person;

public class ModelRelease implements Parcelable, Comparable<ModelRelease> {

    /**
     * Model release gender
     */
    public static final int GENDER_MALE = 0;
    /**
     * Model release gender
     */
    public static final int GENDER_FEMALE = 1;

    private int mLocalId;
    private int mServerId;
    private String mImageThumbnail;
    private String mFirstName;
    private String mLastName;
    private int mGender;
    private int mCountry;
    private int mAge;
    private int mEthnic;
    private boolean mChecked;
    private Person.State mState;
    private String mFilePath;


    /**
     * Both ids start at -1, the marker that equals checks to decide which id to compare.
     */
    public ModelRelease() {
        mLocalId = -1;
        mServerId = -1;
    }

    /**
     * The thumbnail is not copied from the Person, and checked is preset only when the state is
     * NEW.
     */
    public ModelRelease(Person model) {
        this();
        setLocalId(model.getLocalId());
        setAge(model.getAgeGroups());
        setCountry(model.getCountry());
        setGender(model.getGender());
        setFirstName(model.getFirstName());
        setEthnic(model.getEthnics());
        setLastName(model.getLastName());
        setState(model.getState());
        setServerId(model.getServerId());
        if (model.getState() == Person.State.NEW) {
            setChecked(true);
        }
        setFilePath(model.getFilePath());
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    public ModelRelease(Parcel in) {
        this();

        mLocalId = in.readInt();
        mServerId = in.readInt();
        mImageThumbnail = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mGender = in.readInt();
        mCountry = in.readInt();
        mAge = in.readInt();
        mEthnic = in.readInt();
        // The boolean travels as an int, 1 for true and 0 for false.
        mChecked = (in.readInt() == 1);
        mFilePath = in.readString();
        mState = (Person.State) in.readSerializable();
    }

    public int getLocalId() {
        return mLocalId;
    }

    public void setLocalId(int localId) {
        mLocalId = localId;
    }

    public String getImageThumbnail() {
        return mImageThumbnail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public int getCountry() {
        return mCountry;
    }

    public void setCountry(int country) {
        this.mCountry = country;
    }

    public void setImageThumbnail(String imageThumbnail) {
        mImageThumbnail = imageThumbnail;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        this.mGender = gender;
    }

    public int getAge() {
        return mAge;
    }

    public void setAge(int ageGroup) {
        this.mAge = ageGroup;
    }

    public int getEthnic() {
        return mEthnic;
    }

    public void setEthnic(int ethnic) {
        this.mEthnic = ethnic;
    }

    public int getServerId() {
        return mServerId;
    }

    public void setServerId(int serverId) {
        mServerId = serverId;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean isChecked) {
        mChecked = isChecked;
    }

    public Person.State getState() {
        return mState;
    }

    public void setState(Person.State state) {
        mState = state;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    /**
     * State is written last as a Serializable, after the file path; the Parcel constructor depends
     * on this order.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mLocalId);
        out.writeInt(mServerId);
        out.writeString(mImageThumbnail);
        out.writeString(mFirstName);
        out.writeString(mLastName);
        out.writeInt(mGender);
        out.writeInt(mCountry);
        out.writeInt(mAge);
        out.writeInt(mEthnic);
        out.writeInt(mChecked ? 1 : 0);
        out.writeString(mFilePath);
        out.writeSerializable(mState);
    }

    /**
     * Android uses this creator to rebuild instances and typed arrays from a Parcel.
     */
    public static final Parcelable.Creator<ModelRelease> CREATOR = new Parcelable.Creator<ModelRelease>() {
        public ModelRelease createFromParcel(Parcel in) {
            return new ModelRelease(in);
        }

        public ModelRelease[] newArray(int size) {
            return new ModelRelease[size];
        }
    };

    public int describeContents() {
        return 0;
    }


    @Override
    public int compareTo(ModelRelease another) {
        // Compares first and last name joined with no separator, case-sensitively. For example,
        // Ann Lee becomes AnnLee and Anna B becomes AnnaB; L sorts before a, so Ann Lee comes
        // first. A null name joins as the text null.
        return (getFirstName() + getLastName()).compareTo(another.getFirstName() + another.getLastName());
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof ModelRelease) {
            ModelRelease second = (ModelRelease) o;
            // If either side has no local id, the server ids decide. For example, local ids -1 and
            // 5 with server ids 12 and 12 are equal, and two objects with both ids at -1 are also
            // equal.
            if ((getLocalId() == -1) || (second.getLocalId() == -1)) {
                // compare using server id
                if (getServerId() == second.getServerId()) {
                    return true;
                } else {
                    // not equals
                    return false;
                }
            }
            // compare using local id
            return getLocalId() == ((ModelRelease) o).getLocalId();
        }
        // not equals
        return false;
    }

    /**
     * A null filter matches everything. Otherwise the filter is trimmed, lowercased and split on
     * runs of non-word characters, and every piece must appear in the lowercased first or last
     * name. For example, "jo, smi" matches John Smith, while "jo ann" does not.
     */
    public boolean matchAgainst(String filter) {
        if (filter == null) {
            return true;
        }

        String[] parts = filter.trim().toLowerCase().split("\\W+"); // split by all kind of non-word characters
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // A null name never matches, so an entry with both names null fails any non-null
            // filter.
            boolean firstNameMatch = mFirstName != null && mFirstName.toLowerCase().contains(part);
            boolean lastNameMatch = mLastName != null && mLastName.toLowerCase().contains(part);

            boolean result = firstNameMatch || lastNameMatch;
            if (!result)
                // word not in current model name so just return false
                return false;

        }

        return true;
    }

}
