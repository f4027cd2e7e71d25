/*
 * String constants used across the app. Most values equal their constant names, while STYLE, PVAR,
 * DOS and the two organization entries hold other fixed text. APP_CONFIG matches the literal
 * preference key the theme classes read the configuration JSON from.
 */
package io.zalvania.ZalvaniaPlatform.util;

public class Constant {
    public static final String STYLE="style";
    public static final String PVAR="1.0";
    public static final String DOS="android";
    public static final String IS_FIRST_TIME="IS_FIRST_TIME";
    public static final String IS_OPEN_APP_FIRST_TIME="IS_OPEN_APP_FIRST_TIME";
    public static final String IS_LOGIN="IS_LOGIN";
    public static final String URL_REGISTERED_USER="URL_REGISTERED_USER";
    public static final String AUTH_TOKEN="AUTH_TOKEN";
    public static final String LOGIN_USER_EMAIL="LOGIN_USER_EMAIL";
    public static final String LOGIN_USER_PASSWORD="LOGIN_USER_PASSWORD";
    public static final String LOGIN_USER="LOGIN_USER";
    public static final String IS_DEVELOPER="IS_DEVELOPER";
    public static final String DRAWER_SELECTED_POSITION="DRAWER_SELECTED_POSITION";

    public static final String PUSH_TOKEN="PUSH_TOKEN";
    /**
     * The two parts join at compile time into io.zalvania.ZalvaniaPlatform.broadcast.
     */
    public static final String BROADCAST_SERVICE = "io.zalvania.ZalvaniaPlatform" +".broadcast";
    public static final String APP_CONFIG="APP_CONFIG";


    public static final String ORG_ID="YOUR_ORG_ID";
    public static final String ORGANIZATION_CODE="YOUR_ORGANIZATION_CODE";

}
