/*
 * Holds one notification's settings and converts them between a Bundle (asBundle/fromBundle,
 * carried in alarm and launch intents), a JSON object and a JSON array. The Bundle pair must use
 * identical key strings for each field, or a value written on one side reads back as its default
 * on the other. All JSON methods share one static Gson built lazily by whichever method runs
 * first, with BundleTypeAdapterFactory registered for the userData field.
 */
package com.dalriren.notifications;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class LocalNotification {
    /**
     * Serves as the AlarmManager request code, the posted notification's id and the LocalData key,
     * so two notifications with the same id replace each other.
     */
    private int id;
    private boolean isExact;
    private boolean autoCancel;
    /**
     * Milliseconds between repeats; any value above zero makes NotificationService schedule a
     * repeating alarm, and zero or less means a one-shot.
     */
    private long repeatInterval;
    /**
     * Wall-clock time in milliseconds since the epoch, passed to AlarmManager with RTC_WAKEUP.
     */
    private long fireDate;
    private String alertBody;
    private String alertTitle;
    private String largeIcon;
    private String smallIcon;
    private String tinker;
    private Bundle userData;
    /**
     * This and the three fields below have getters but no setters, so they are filled by
     * fromBundle or by Gson.
     */
    private boolean isCustom;
    private String customLayout;
    private boolean isBigStyle;
    private String bigPicture;

    /**
     * Lazily created and shared by asJson, fromJson and fromJsonArray; asJson builds it without
     * setLenient and the two parsers with it, so leniency depends on which runs first in the
     * process.
     */
    private static Gson gson;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isExact() {
        return isExact;
    }

    public void setExact(boolean exact) {
        isExact = exact;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(long repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public long getFireDate() {
        return fireDate;
    }

    public void setFireDate(long fireDate) {
        this.fireDate = fireDate;
    }

    public String getAlertBody() {
        return alertBody;
    }

    public void setAlertBody(String alertBody) {
        this.alertBody = alertBody;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(String largeIcon) {
        this.largeIcon = largeIcon;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(String smallIcon) {
        this.smallIcon = smallIcon;
    }

    public String getTinker() {
        return tinker;
    }

    public void setTinker(String tinker) {
        this.tinker = tinker;
    }

    public Bundle getUserData() {
        return userData;
    }

    public void setUserData(Bundle userData) {
        this.userData = userData;
    }
    public Boolean isCustom(){
        return isCustom;
    }

    public String getCustomLayout() {
        return customLayout;
    }
    public Boolean isBigStyle(){
        return isBigStyle;
    }

    public String getBigPicture() {
        return bigPicture;
    }

    /**
     * Writes every field under a key matching its name; fromBundle reads the same keys back, and
     * PushAlarmReceiver and UnityAPI rebuild instances from these extras.
     */
    public Bundle asBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("id", this.id);
        bundle.putBoolean("isExact", this.isExact);
        bundle.putBoolean("autoCancel", this.autoCancel);
        bundle.putLong("repeatInterval", this.repeatInterval);
        bundle.putLong("fireDate", this.fireDate);
        bundle.putString("alertBody", this.alertBody);
        bundle.putString("alertTitle", this.alertTitle);
        bundle.putString("largeIcon", this.largeIcon);
        bundle.putString("smallIcon", this.smallIcon);
        bundle.putString("tinker",this.tinker);
        bundle.putBundle("userData",this.userData);
        bundle.putBoolean("isCustom",this.isCustom);
        bundle.putString("customLayout",this.customLayout);
        bundle.putBoolean("isBigStyle",this.isBigStyle);
        bundle.putString("bigPicture",this.bigPicture);
        return bundle;
    }

    public String asJson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapterFactory(new BundleTypeAdapterFactory());
            gson = builder.create();
        }
        return gson.toJson(this);
    }

    /**
     * Missing keys come back as Bundle defaults (0, false or null), so a Bundle without an id
     * yields id 0.
     */
    public static LocalNotification fromBundle(Bundle bundle) {
        LocalNotification notification =new LocalNotification();
        notification.id = bundle.getInt("id");
        notification.isExact = bundle.getBoolean("isExact");
        notification.autoCancel = bundle.getBoolean("autoCancel");
        notification.repeatInterval = bundle.getLong("repeatInterval");
        notification.fireDate = bundle.getLong("fireDate");
        notification.alertBody = bundle.getString("alertBody");
        notification.alertTitle = bundle.getString("alertTitle");
        notification.largeIcon = bundle.getString("largeIcon");
        notification.smallIcon = bundle.getString("smallIcon");
        notification.tinker = bundle.getString("tinker");
        notification.userData = bundle.getBundle("userData");
        notification.isCustom = bundle.getBoolean("isCustom");
        notification.customLayout = bundle.getString("customLayout");
        notification.isBigStyle = bundle.getBoolean("isBigStyle");
        notification.bigPicture = bundle.getString("bigPicture");
        return notification;
    }

    /**
     * Parses one JSON object; a syntax error is rethrown as a RuntimeException whose message is
     * the raw input and whose cause is the Gson error's cause, which may be null.
     */
    public static LocalNotification fromJson(String json) {
        if (gson == null) {
            GsonBuilder b=new GsonBuilder();
            b.registerTypeAdapterFactory(new BundleTypeAdapterFactory());
            gson = b.setLenient().create();
        }
        try {
            return gson.fromJson(json, LocalNotification.class);
        } catch (JsonSyntaxException e) {
            throw new RuntimeException(json, e.getCause());
        }
    }


    /**
     * Parses a JSON array of notification objects; Gson returns null for null or empty input,
     * which UnityAPI.scheduleNotificationList checks for.
     */
    public static List<LocalNotification> fromJsonArray(String json) {
        if (gson == null) {
            GsonBuilder b=new GsonBuilder();
            b.registerTypeAdapterFactory(new BundleTypeAdapterFactory());
            gson = b.setLenient().create();
        }
        try {
            // The anonymous TypeToken subclass keeps the List element type at runtime so Gson
            // builds LocalNotification objects rather than maps.
            Type listType = new TypeToken<List<LocalNotification>>() {}.getType();
            return gson.fromJson(json, listType);
        } catch (JsonSyntaxException e) {
            throw new RuntimeException(json, e.getCause());
        }
    }

}
