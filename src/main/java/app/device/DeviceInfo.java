/*
 * Collects device identity and locale values into MString fields when constructed: the telephony
 * device id, the OS release, the model name, and the country and language codes of the current
 * resource locale. It reads them through the activity returned by the inherited getActivity.
 * getInstance creates one shared instance on first use. isLargeScreen decides from
 * ScreenSize.height alone.
 */
package app.device;

import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.audio.MString;
import app.audio.ScreenSize;
import app2.AppHost;

import java.util.Locale;

/**
 * Device fields are built once per process through getInstance; all are held as MString.
 */
public final class DeviceInfo extends AppHost {
    public static float density = 2.0f;
    /**
     * Default text that stays whenever the constructor does not replace it, for example when no
     * telephony service is returned.
     */
    public MString deviceId = new MString("null");

    /**
     * Left null when no telephony service is returned, because it is only assigned inside that
     * branch.
     */
    public MString osVersion;

    public MString model;

    public MString platform;

    public MString symbol;

    Locale locale;
    public MString countryCode;

    public MString languageCode;

    public MString osName;

    public DeviceInfo() {
        // "phone" is the telephony service name, and the lookup can return null on devices without
        // that service, which the check below handles.
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService("phone");
        if (null != tm) {
            String str = tm.getDeviceId();
            if (str == null) {
                if (Settings.Secure.getString(getActivity().getContentResolver(), "android_id") == null) {
                   deviceId = new MString("noudid");
                }
            } else {
                deviceId = new MString(str);
            }
            String osv = android.os.Build.VERSION.RELEASE;
            if (null != osv) {
                osVersion = new MString(osv);
            } else {
                osVersion = new MString("1.0");
            }
        }
        symbol = new MString("dr");
        platform = new MString("android");
        model = new MString("android");

        // The codes come from the current resource configuration, for example country "US" and
        // language "en".
        locale = getActivity().getResources().getConfiguration().locale;
        countryCode = new MString(locale.getCountry());

        String  displayLanguage;
        displayLanguage = locale.getDisplayLanguage();
        String  displayName;
        displayName = locale.getDisplayName();
        String lan;
        lan = locale.getLanguage();
        languageCode = new MString(lan);
        Log.d("","displayLanguage:" + displayLanguage + "displayName:" + displayName + "lan:" + lan);

        osName = new MString("ANDROID");

        // Replaces the placeholder assigned earlier, so model ends up holding Build.MODEL.
        model = new MString(android.os.Build.MODEL);
    }

    private static DeviceInfo instance;

    public static DeviceInfo getInstance() {
        // The first call runs the constructor, which dereferences getActivity(), so it must come
        // after the host activity is available.
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public static boolean isLargeScreen() {
        // Inclusive threshold: a height of 480 counts as large and 479 does not.
        if (ScreenSize.height >= 480) {
            return true;
        }
        return false;
    }
}
