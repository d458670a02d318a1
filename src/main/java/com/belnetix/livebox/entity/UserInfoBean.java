package com.belnetix.livebox.entity;

/**
 * Gson target for the data of user/user/getUserInfo. Field names are the JSON keys. money and
 * box_count must hold whole numbers: HttpUserInfo parses them with Integer.valueOf. An absent
 * auth object stays null.
 */
public class UserInfoBean {

    private String nick_name;
    private String money;
    private String photo;
    private String cellphone;
    private String box_count;
    private CompanyAuthBean company_auth;
    private PersonAuthBean person_auth;

    public String getNick_name() {
        return nick_name;
    }

    public String getMoney() {
        return money;
    }

    public String getPhoto() {
        return photo;
    }

    public String getCellphone() {
        return cellphone;
    }

    public String getBox_count() {
        return box_count;
    }

    public CompanyAuthBean getCompany_auth() {
        return company_auth;
    }

    public PersonAuthBean getPerson_auth() {
        return person_auth;
    }

    /**
     * Corporate authentication (status: the authentication result code, 0 when absent)
     */
    public static class CompanyAuthBean {
        private String license;
        private String name;
        private String img;
        private int status;

        public String getLicense() {
            return license;
        }

        public String getName() {
            return name;
        }

        public String getImg() {
            return img;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Personal authentication (status: the authentication result code, 0 when absent)
     */
    public static class PersonAuthBean {
        private String id_card;
        private String real_name;
        private String img;
        private int status;

        public String getId_card() {
            return id_card;
        }

        public String getReal_name() {
            return real_name;
        }

        public String getImg() {
            return img;
        }

        public int getStatus() {
            return status;
        }
    }
}
