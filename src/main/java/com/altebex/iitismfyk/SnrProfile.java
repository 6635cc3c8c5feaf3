/*
 * Plain holder of one senior's seven text fields, read and written directly by the list screen and
 * adapter.
 */
package com.altebex.iitismfyk;

public class SnrProfile {
    public String name;
    public String place;
    public String mobile;
    public String branch;
    public String rem;
    public String imgref;
    public String yr;
    public SnrProfile(){

    }


    /**
     * The argument order differs from the field order. Branch comes before mobile, and year comes
     * last.
     */
    public SnrProfile(String name, String place, String branch,String mobile,String rem,String imageref,String yr ) {
        this.name = name;
        this.place = place;
        this.mobile=mobile;
        this.branch = branch;
        this.rem = rem;
        this.imgref = imageref;
        this.yr=yr;

    }

}
