/*
 * Gathers the device values that the sign-in requests send: a persistent device id, the
 * URL-encoded language, and the build, app, engine and push identifiers. Only the id and the
 * language are held in fields; the rest is read anew on each call.
 */
package com.zalrebex.project.screens.register;

import android.os.Build;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.utils.ZangiConfigurationEntry;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

/** The device as the sign-in requests describe it. */
public class DeviceData {
    private String deviceToken;
    private String language;

    public DeviceData() {
        // The device id is made once and kept, as the other sign-in paths do.
        deviceToken = ZangiConfigurationService.INSTANCE.getString("PHONE_UDID.com.beint.zangi.core.c.b", null);
        // Null only when no id has been stored yet, as on a first run; the new random UUID is
        // stored at once, so later instances reuse it.
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString();
            ZangiConfigurationService.INSTANCE.putString("PHONE_UDID.com.beint.zangi.core.c.b", deviceToken, true);
        }
        initData(Locale.getDefault().getLanguage());
    }

    public void initData(String language) {
        // Encoded for use in a request URL; UTF-8 is always supported on Java, so the en fallback
        // is not expected to run.
        try {
            this.language = URLEncoder.encode(language, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            this.language = "en";
        }
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.DEVICE;
    }

    public String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        return MainApplication.Companion.getSharedInstance().getVersionName();
    }

    public String getEngineVersion() {
        return "4.7.2";
    }

    public String getLanguage() {
        return language;
    }

    public String getPlatform() {
        return "2";
    }

    public String getPushToken() {
        // Empty when no push registration id is stored.
        return ZangiConfigurationService.INSTANCE.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, "");
    }
}
