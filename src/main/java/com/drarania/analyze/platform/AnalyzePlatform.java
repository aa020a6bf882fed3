/*
 * Names an analytics platform, with shared constants for four known names.
 */
package com.drarania.analyze.platform;

public class AnalyzePlatform {

    public static final AnalyzePlatform FIREBASE = new AnalyzePlatform("firebase");
    public static final AnalyzePlatform APPSFLYER = new AnalyzePlatform("appsflyer");
    public static final AnalyzePlatform FACEBOOK = new AnalyzePlatform("facebook");
    public static final AnalyzePlatform LEARNINGS = new AnalyzePlatform("learnings");

    private final String name;

    private AnalyzePlatform(String name){
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Known names return the shared constants; any other name, including null, yields a new
     * instance on each call, so == only identifies the four constants.
     */
    public static AnalyzePlatform fromString(String name) {
        if(FIREBASE.getName().equals(name)){
            return FIREBASE;
        }else if(APPSFLYER.getName().equals(name)){
            return APPSFLYER;
        }else if(FACEBOOK.getName().equals(name)){
            return FACEBOOK;
        }else if(LEARNINGS.getName().equals(name)){
            return LEARNINGS;
        }

        return new AnalyzePlatform(name);
    }
}
