package io.abit.alerter2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.gson.Gson;

import io.abit.alerter2.object.LocalSettings;
import io.abit.alerter2.object.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;

public class Util {

    /**
     * The system property that holds the server's base URL; runs and tests point it at a server on
     * this machine.
     */
    public static final String SERVER_PROPERTY = "alerter.server";
    public static final String DEFAULT_SERVER = "https://alerter.example/";

    private static final String USER_PREFERENCES = "loginUser";
    private static final String USER_KEY = "user";

    /**
     * Returns the stored user, or null when nobody is logged in.
     */
    public static User getLoginUser(Context context) {
        String json = userPreferences(context).getString(USER_KEY, null);
        return json == null ? null : new Gson().fromJson(json, User.class);
    }

    public static void saveLoginUser(Context context, User user) {
        userPreferences(context).edit().putString(USER_KEY, new Gson().toJson(user)).commit();
    }

    /**
     * Forgets the stored user and shows the login screen in place of the app's screens.
     */
    public static void logout(Activity activity) {
        userPreferences(activity).edit().remove(USER_KEY).commit();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private static SharedPreferences userPreferences(Context context) {
        return context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Reads the settings that ArticleListActivity keeps in the preferences "localSettings".
     */
    public static LocalSettings getLocalSettings(Context context) {
        SharedPreferences settingsPref = context.getSharedPreferences("localSettings", Context.MODE_PRIVATE);
        LocalSettings settings = new LocalSettings();
        settings.displayNagetiveMessageOnly = settingsPref.getBoolean("displayNagetiveMessageOnly", false);
        return settings;
    }

    /**
     * Resolves an API path such as "yq/appapi/GetAlertList" against the server's base URL.
     */
    public static URL getFullUrl(String apiPath) throws MalformedURLException {
        return new URL(new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER)), apiPath);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String streamToStr(InputStream inputStream, String charset) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        inputStream.close();
        return outputStream.toString(charset);
    }

    /**
     * Turns a yyyyMMdd integer such as 20261215 into the start of that day in the default time zone.
     */
    public static Date intYYYYMMddToDate(int date) {
        return new GregorianCalendar(date / 10000, date / 100 % 100 - 1, date % 100).getTime();
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getFullVersionString(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info.versionName + " (" + info.versionCode + ")";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
