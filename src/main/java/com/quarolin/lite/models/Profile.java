package com.quarolin.lite.models;

import com.quarolin.lite.connection.ConnectionKeys;

import java.text.ParseException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The editable account details of the signed-in user, as GetAccountInfo returns them and
 * UpdateAccountInfo sends them back. State holds the state code, country the country name and
 * countryCode its numeric code.
 */
public class Profile {
    private String firstName;
    private String lastName;
    private String company;
    private String address;
    private String city;
    private String zipCode;
    private String phone;
    private String state;
    private String stateCode;
    private String country;
    private String countryCode;
    private String photoUrl;
    private String clientId;
    private int messageId;
    private String profileMessage;
    private JSONObject taxForm = new JSONObject();

    public Profile() {
    }

    /**
     * ClientId is required. Text fields that are missing or null read as empty strings, so a
     * field the user never filled equals an empty form field. Face stays null when there is no
     * photo. TaxForm is an object with Completed (1 when done) and Url; without it the tax form
     * counts as not completed and has no Url.
     */
    public Profile(JSONObject json) throws JSONException, ParseException {
        clientId = json.getString(ConnectionKeys.CLIENT_ID);
        firstName = getText(json, ConnectionKeys.FIRST_NAME);
        lastName = getText(json, ConnectionKeys.LAST_NAME);
        company = getText(json, ConnectionKeys.COMPANY);
        address = getText(json, ConnectionKeys.ADDRESS);
        city = getText(json, ConnectionKeys.CITY);
        zipCode = getText(json, ConnectionKeys.ZIP_CODE);
        phone = getText(json, ConnectionKeys.PHONE);
        state = getText(json, ConnectionKeys.STATE);
        stateCode = state;
        country = getText(json, ConnectionKeys.COUNTRY);
        countryCode = getText(json, ConnectionKeys.COUNTRY_ID);
        photoUrl = json.isNull(ConnectionKeys.FACE) ? null : json.getString(ConnectionKeys.FACE);
        messageId = json.optInt(ConnectionKeys.MESSAGE_ID, 0);
        profileMessage = getText(json, ConnectionKeys.MESSAGE);
        JSONObject jsonTaxForm = json.optJSONObject(ConnectionKeys.TAX_FORM);
        if (jsonTaxForm != null) {
            taxForm = jsonTaxForm;
        }
    }

    private static String getText(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? "" : json.getString(key);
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

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * The server URL of the photo, or a local file path once a new photo was picked.
     */
    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getProfileMessage() {
        return profileMessage;
    }

    public JSONObject getTaxForm() {
        return taxForm;
    }

    public boolean isTaxFormCompleted() {
        return taxForm.optInt(ConnectionKeys.COMPLETED, 0) > 0;
    }

    /**
     * Compares the fields the profile form edits. The state code, photo, message and tax form are
     * left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Profile)) {
            return false;
        }
        Profile other = (Profile) o;
        return Objects.equals(clientId, other.clientId)
                && Objects.equals(firstName, other.firstName)
                && Objects.equals(lastName, other.lastName)
                && Objects.equals(company, other.company)
                && Objects.equals(address, other.address)
                && Objects.equals(city, other.city)
                && Objects.equals(zipCode, other.zipCode)
                && Objects.equals(phone, other.phone)
                && Objects.equals(state, other.state)
                && Objects.equals(country, other.country)
                && Objects.equals(countryCode, other.countryCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientId, firstName, lastName, company, address, city, zipCode, phone, state,
                country, countryCode);
    }
}
