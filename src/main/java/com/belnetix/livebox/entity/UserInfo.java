/*
 * Serializable user profile with name, mobile, photo path, box count, balance, address and two
 * Authentication records, one personal and one corporate. toString prints every field, including
 * each Authentication through its own toString.
 */
package com.belnetix.livebox.entity;

import java.io.Serializable;

public class UserInfo implements Serializable{
    /**
     * Fixed stream version; changing it makes objects serialized with the old value fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1l;

    private String userName;
    private String userMobile;
    private String userPhotoNet;
    private int boxNum;
    /**
     * Held as a float, so amounts such as 0.1 are stored approximately.
     */
    private float accountBalance;
    private String address;

    /**
     * Authentication is Serializable too; otherwise, serializing a UserInfo with a non-null record
     * here would throw NotSerializableException.
     */
    private Authentication personalAuthentication;
    private Authentication corporateAuthentication;

    public UserInfo() {
        super();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserMobile(String userMobile) {
        this.userMobile = userMobile;
    }

    public String getUserPhotoNet() {
        return userPhotoNet;
    }

    public void setUserPhotoNet(String userPhotoNet) {
        this.userPhotoNet = userPhotoNet;
    }

    public void setBoxNum(int boxNum) {
        this.boxNum = boxNum;
    }

    public void setAccountBalance(float accountBalance) {
        this.accountBalance = accountBalance;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPersonalAuthentication(Authentication personalAuthentication) {
        this.personalAuthentication = personalAuthentication;
    }

    public void setCorporateAuthentication(Authentication corporateAuthentication) {
        this.corporateAuthentication = corporateAuthentication;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserMobile() {
        return userMobile;
    }

    public float getAccountBalance() {
        return accountBalance;
    }

    public int getBoxNum() {
        return boxNum;
    }

    public String getAddress() {
        return address;
    }

    public Authentication getCorporateAuthentication() {
        return corporateAuthentication;
    }

    public Authentication getPersonalAuthentication() {
        return personalAuthentication;
    }

    @Override
    public String toString() {
        // Null fields print as null, and the nested records print with their own braces inside
        // this string.
        return "UserInfo{" +
                "userName='" + userName + '\'' +
                ", userMobile='" + userMobile + '\'' +
                ", userPhotoNet='" + userPhotoNet + '\'' +
                ", boxNum=" + boxNum +
                ", accountBalance=" + accountBalance +
                ", address='" + address + '\'' +
                ", personalAuthentication=" + personalAuthentication +
                ", corporateAuthentication=" + corporateAuthentication +
                '}';
    }

    /**
     * One verification record: type takes TYPE_PERSONAL or TYPE_CORPORATE, and authResult takes
     * AUTH_UN, AUTH_SUCCESS or AUTH_FAIL. The fields are plain ints, and nothing here checks them.
     */
    public static class Authentication implements Serializable{
        private static final long serialVersionUID = 1l;

        public static final int TYPE_PERSONAL = 1;
        public static final int TYPE_CORPORATE = 2;

        public static final int AUTH_UN = 0;
        public static final int AUTH_SUCCESS = 1;
        public static final int AUTH_FAIL = -1;

        public int type;
        public String name;
        public String id;
        public String imagePath;
        /**
         * Defaults to 0, equal to AUTH_UN, when never set.
         */
        public int authResult;

        @Override
        public String toString() {
            return "Authentication{" +
                    "type=" + type +
                    ", name='" + name + '\'' +
                    ", id='" + id + '\'' +
                    ", imagePath='" + imagePath + '\'' +
                    ", authResult=" + authResult +
                    '}';
        }
    }
}
