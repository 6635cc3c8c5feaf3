/*
 * Holds one user's contact and admission fields. The full constructor takes the section from
 * Config.sec rather than from a parameter.
 */
package com.altebex.iitismfyk;

public class UserProfile {

    public String Email;
    public String Mobile;
    public String Section;
    public String AdmNo;
    public String name;
    public String FirebaseID;

    public UserProfile() {
    }

    public UserProfile(String firebaseID, String email, String mobile, String admNo,String name) {
        Email = email;
        Mobile = mobile;
        Section = Config.sec;
        AdmNo = admNo;
        this.name =name;
        FirebaseID = firebaseID;
    }

}
