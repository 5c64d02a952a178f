package com.quarolin.lite.entity;

/**
 * The signed-in user's totals as cached in the user stats table. A fresh instance has a null
 * username, which tells the caller that no row was found.
 */
public class UserStats {

    private String username;
    private String email;
    private String firstname;
    private int uploads;
    private int sales;
    private float earnings;
    private boolean showBuyerPromo;

    public UserStats() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public int getUploads() {
        return uploads;
    }

    public void setUploads(int uploads) {
        this.uploads = uploads;
    }

    public int getSales() {
        return sales;
    }

    public void setSales(int sales) {
        this.sales = sales;
    }

    public float getEarnings() {
        return earnings;
    }

    public void setEarnings(float earnings) {
        this.earnings = earnings;
    }

    public boolean showBuyerPromo() {
        return showBuyerPromo;
    }

    public void setShowBuyerPromo(boolean showBuyerPromo) {
        this.showBuyerPromo = showBuyerPromo;
    }
}
