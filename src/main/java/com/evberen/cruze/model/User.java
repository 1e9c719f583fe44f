/*
 * Holds a user's name, phone, email, role, numeric id, image path and whether this user is the
 * current one. The string fields start null, the id starts at 0 and the current flag starts false,
 * until set.
 */
package com.evberen.cruze.model;

public class User {
    private String userName;
    private String iLyfUserPhone;
    private String iLyfUserEmail;
    private String role;
    private int iLyfUserID;
    private String imagePath;
    /**
     * Only set through setCurrent; no code in this class clears the flag on other User objects.
     */
    private boolean isCurrent;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getiLyfUserPhone() {
        return iLyfUserPhone;
    }

    public void setiLyfUserPhone(String iLyfUserPhone) {
        this.iLyfUserPhone = iLyfUserPhone;
    }

    public String getiLyfUserEmail() {
        return iLyfUserEmail;
    }

    public void setiLyfUserEmail(String iLyfUserEmail) {
        this.iLyfUserEmail = iLyfUserEmail;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getiLyfUserID() {
        return iLyfUserID;
    }

    public void setiLyfUserID(int iLyfUserID) {
        this.iLyfUserID = iLyfUserID;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }
}
