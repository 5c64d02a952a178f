package com.quarolin.lite.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.quarolin.lite.connection.ConnectionKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model of a model release. Gender, age group, ethnicity and country are the server ids of the
 * model info lists. The contact details, birthday (MMddyyyy), photographer, witness and parent
 * only feed the generated release PDF and are not stored in the database.
 */
public class Person implements Parcelable {

    public enum State {
        NEW,
        UPLOADED,
        PROCESSED,
        ACCEPTED,
        INVALID
    }

    private int localId;
    private int serverId;
    private String filePath;
    private String localPath;
    private String firstName;
    private String lastName;
    private int gender;
    private int ageGroups;
    private int ethnics;
    private int country;
    private State state;
    private boolean minor;
    private String city;
    private String phone;
    private String streetAddress;
    private String zipCode;
    private String email;
    private String birthday;
    private String photoIdPath;
    private Photographer photographer;
    private Witness witness;
    private Parent parent;

    public Person() {
    }

    /**
     * Builds a model release listed by GetModelReleases. ModelReleaseId, FirstName and LastName
     * are required; Gender, AgeGroup, Ethnics and Country default to 0 when missing. The state is
     * left for the caller to set.
     */
    public static Person createFromJson(JSONObject json) throws JSONException {
        Person person = new Person();
        person.setServerId(json.getInt(ConnectionKeys.MODEL_RELEASE_ID));
        person.setFirstName(json.getString(ConnectionKeys.FIRST_NAME));
        person.setLastName(json.getString(ConnectionKeys.LAST_NAME));
        person.setGender(json.optInt(ConnectionKeys.GENDER, 0));
        person.setAgeGroups(json.optInt(ConnectionKeys.AGE_GROUP, 0));
        person.setEthnics(json.optInt(ConnectionKeys.ETHNICS, 0));
        person.setCountry(json.optInt(ConnectionKeys.COUNTRY, 0));
        return person;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    protected Person(Parcel in) {
        localId = in.readInt();
        serverId = in.readInt();
        filePath = in.readString();
        localPath = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        gender = in.readInt();
        ageGroups = in.readInt();
        ethnics = in.readInt();
        country = in.readInt();
        int stateIndex = in.readInt();
        state = stateIndex == -1 ? null : State.values()[stateIndex];
        minor = in.readInt() == 1;
        city = in.readString();
        phone = in.readString();
        streetAddress = in.readString();
        zipCode = in.readString();
        email = in.readString();
        birthday = in.readString();
        photoIdPath = in.readString();
        if (in.readInt() == 1) {
            photographer = new Photographer();
            photographer.setFirstName(in.readString());
            photographer.setLastName(in.readString());
        }
        if (in.readInt() == 1) {
            witness = new Witness();
            witness.setFirstName(in.readString());
            witness.setLastName(in.readString());
        }
        if (in.readInt() == 1) {
            parent = new Parent();
            parent.setFirstName(in.readString());
            parent.setLastName(in.readString());
            parent.setEmail(in.readString());
            parent.setPhone(in.readString());
            parent.setStreetAddress(in.readString());
        }
    }

    /**
     * The order must match the Parcel constructor. A null state is written as -1, and each of
     * photographer, witness and parent is preceded by 1 when present and 0 when null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(localId);
        dest.writeInt(serverId);
        dest.writeString(filePath);
        dest.writeString(localPath);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeInt(gender);
        dest.writeInt(ageGroups);
        dest.writeInt(ethnics);
        dest.writeInt(country);
        dest.writeInt(state == null ? -1 : state.ordinal());
        dest.writeInt(minor ? 1 : 0);
        dest.writeString(city);
        dest.writeString(phone);
        dest.writeString(streetAddress);
        dest.writeString(zipCode);
        dest.writeString(email);
        dest.writeString(birthday);
        dest.writeString(photoIdPath);
        dest.writeInt(photographer != null ? 1 : 0);
        if (photographer != null) {
            dest.writeString(photographer.getFirstName());
            dest.writeString(photographer.getLastName());
        }
        dest.writeInt(witness != null ? 1 : 0);
        if (witness != null) {
            dest.writeString(witness.getFirstName());
            dest.writeString(witness.getLastName());
        }
        dest.writeInt(parent != null ? 1 : 0);
        if (parent != null) {
            dest.writeString(parent.getFirstName());
            dest.writeString(parent.getLastName());
            dest.writeString(parent.getEmail());
            dest.writeString(parent.getPhone());
            dest.writeString(parent.getStreetAddress());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    /**
     * The release PDF picked or generated on the device.
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The copy of the release file in the app's models folder, the one that is uploaded.
     */
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getAgeGroups() {
        return ageGroups;
    }

    public void setAgeGroups(int ageGroups) {
        this.ageGroups = ageGroups;
    }

    public int getEthnics() {
        return ethnics;
    }

    public void setEthnics(int ethnics) {
        this.ethnics = ethnics;
    }

    public int getCountry() {
        return country;
    }

    public void setCountry(int country) {
        this.country = country;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isMinor() {
        return minor;
    }

    public void setMinor(boolean minor) {
        this.minor = minor;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getPhotoIdPath() {
        return photoIdPath;
    }

    public void setPhotoIdPath(String photoIdPath) {
        this.photoIdPath = photoIdPath;
    }

    public Photographer getPhotographer() {
        return photographer;
    }

    public void setPhotographer(Photographer photographer) {
        this.photographer = photographer;
    }

    public Witness getWitness() {
        return witness;
    }

    public void setWitness(Witness witness) {
        this.witness = witness;
    }

    public Parent getParent() {
        return parent;
    }

    public void setParent(Parent parent) {
        this.parent = parent;
    }

    /**
     * The name of someone who signs the release beside the model.
     */
    public static class Signer {
        private String firstName;
        private String lastName;

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }
    }

    public static class Photographer extends Signer {
    }

    public static class Witness extends Signer {
    }

    /**
     * The parent or guardian who signs for a minor.
     */
    public static class Parent extends Signer {
        private String email;
        private String phone;
        private String streetAddress;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getStreetAddress() {
            return streetAddress;
        }

        public void setStreetAddress(String streetAddress) {
            this.streetAddress = streetAddress;
        }
    }
}
