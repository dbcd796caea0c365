/*
 * Holds app-wide static settings: a debug switch, the log tag, JSON key names and the server
 * endpoint URLs. The base URL comes from the nordetro.baseUrl system property, or the built-in
 * default when that property is unset, and every endpoint is built from it by plain string
 * concatenation.
 */
package com.nordetro.Common;

public class ApiConfig {

    /**
     * When true, ServiceRequestTask logs each request's method, URL and parameter count, and each
     * reply body.
     */
    public static boolean debug = true;

    // Used as the log tag
    public static String appName = "Village App";

    /**
     * Key names given as plain strings; nothing in these settings reads them.
     */
    public static String statusKey = "status";
    public static String messageKey = "message";
    public static String resultKey = "result";
    public static String notificationsKey = "notifications";
    public static String empty = "";

    /**
     * The endpoint URLs are computed once, when the class initializes, so assigning a new baseUrl
     * later leaves apiUrl and every endpoint URL unchanged.
     */
    public static String baseUrl = System.getProperty("nordetro.baseUrl", "http://www.app-server.example/");
    public static String apiUrl = baseUrl + "api/";

    public static String wordUrl = apiUrl + "word.php";
    public static String loginUrl = ApiConfig.apiUrl + "login.php";
    public static String sliderUrl = apiUrl + "slider.php";
    public static String businessUrl = apiUrl + "business.php";
    public static String feedbackUrl = apiUrl + "feedback.php";
    public static String surnameUrl = apiUrl + "surname.php";
    public static String getUserBySurnameIdUrl = apiUrl + "getUserBySurnameId.php";
    public static String getUserByTypeUrl = apiUrl + "getUserbyType.php";
    public static String registerUrl = apiUrl + "register.php";
    public static String forgotUrl = apiUrl + "forgot.php";
    public static String galleryUrl = apiUrl + "gallery.php";
    public static String familyMemberUrl = apiUrl + "family_member.php";
    public static String profileSaveUrl = apiUrl + "profile_save.php";
    public static String getMaritalUrl = apiUrl + "getMarital.php";
    public static String changePasswordUrl = apiUrl + "change_pwd.php";
    public static String getRelationshipUrl = apiUrl + "getRelationship.php";
    public static String getUserByIdUrl = apiUrl + "getUserById.php";
    public static String updateDeviceTokenUrl = apiUrl + "update_device_token.php";
    public static String tokenUrl = apiUrl + "token.php";


    public static String imageErrorMessage = "Image Error";

}
