/*
 * Turns a failed location result into a JSON diagnostic record and saves it to the UE log, keeping
 * only the first, fifth and tenth report of the process. logLocationException reads the location
 * type and skips four codes treated as normal. For other codes it fills a LocationExceptionInfo
 * with a type and localized message from two switches, the permission state, the enabled location
 * providers and the network type. It then serializes the record with the shared Jackson mapper,
 * with getEnabledProviders supplying the provider string. The static logCount is shared by all
 * callers and nothing here resets it.
 */
package com.evsafen.sdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.NetworkUtils;
import com.evsafen.sdk.utils.ObjectMapperHolder;
import com.evsafen.sdk.utils.PermissionManager;

import java.util.ArrayList;
import java.util.List;

import res.R;

public class LocationExceptionLogger {

    private static final String TAG = "LocationExceptionLogger";

    /**
     * Counts every non-empty result, including the null-location case; only the values 1, 5 and 10
     * trigger a save, so from the eleventh report on nothing more is stored.
     */
    private static int logCount = 0;

    /**
     * Serialized as-is to JSON, so its public field names become the keys of the saved record;
     * type and message stay null for codes that neither switch handles.
     */
    private static class LocationExceptionInfo {
        public String caller;
        public int errorCode;
        public String type;
        public String message;
        public boolean hasNetworkPermission;
        public boolean hasLocationPermission;
        public String enabledProviders;
        public String networkType;
    }

    public static void logLocationException(String caller, BDLocation bdLocation) {
        // Stays empty for the skipped codes, which is what keeps them out of the counter and the
        // saved log below.
        String result = "";
        if (null == bdLocation) {
            result = "bdlocation is null";
        } else {
            int errorCode = bdLocation.getLocType();
            // these location types are not treated as exceptions
            if (61 == errorCode ||
                    66 == errorCode ||
                    161 == errorCode ||
                    65 == errorCode) {
                //do nothing
            } else {
                LocationExceptionInfo exceptionInfo = new LocationExceptionInfo();
                exceptionInfo.caller = caller;
                exceptionInfo.errorCode = errorCode;

                // Codes 0 and 62 are named here and the rest in the second switch; no code appears
                // in both, so the second switch never overwrites what the first set.
                switch (errorCode) {
                    case 0:
                        exceptionInfo.type = "TypeNone";
                        exceptionInfo.message = ApplicationUtil.getApplication()
                                .getString(R.string.location_exception_typenone);
                        break;
                    case 62:
                        exceptionInfo.type = "TypeCriteriaException";
                        exceptionInfo.message = ApplicationUtil.getApplication()
                                .getString(R.string.location_exception_typecriteriaexception);
                        break;
                    default:
                        break;
                }

                switch (errorCode) {
                    case 505:
                        exceptionInfo.type = "TypeServerCheckKeyError";
                        exceptionInfo.message = ApplicationUtil.getApplication()
                                .getString(R.string.location_exception_typeservercheckkeyerror);
                        break;
                    case 162:
                        exceptionInfo.type = "TypeServerDecryptError";
                        exceptionInfo.message = ApplicationUtil.getApplication()
                                .getString(R.string.location_exception_typeserverdecrypterror);
                        break;
                    case 167:
                        exceptionInfo.type = "TypeServerError";
                        exceptionInfo.message = ApplicationUtil.getApplication()
                                .getString(R.string.location_exception_typeservererror);
                        break;
                    case 63:
                        exceptionInfo.type = "TypeNetWorkException";
                        exceptionInfo.message = ApplicationUtil.getApplication()
                                .getString(R.string.location_exception_typenetworkexception);
                        break;
                    case 68:
                        exceptionInfo.type = "TypeOffLineLocationNetworkFail";
                        exceptionInfo.message = ApplicationUtil.getApplication()
                                .getString(R.string.location_exception_typeofflinelocationnetworkfail);
                        break;
                    case 67:
                        exceptionInfo.type = "TypeOffLineLocationFail";
                        exceptionInfo.message = ApplicationUtil.getApplication()
                                .getString(R.string.location_exception_typeofflinelocationfail);
                        break;

                    default:
                        break;
                }

                // Both permission flags default to false and are set only when granted; location
                // counts as granted if either the fine or the coarse permission is held.
                if (PermissionManager.getInstance().checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    exceptionInfo.hasNetworkPermission = true;
                }

                if (PermissionManager.getInstance().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED ||
                        PermissionManager.getInstance().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                    exceptionInfo.hasLocationPermission = true;
                }

                exceptionInfo.enabledProviders = getEnabledProviders(ApplicationUtil.getApplication());

                //获取网络连接状态
                exceptionInfo.networkType = NetworkUtils.getNetworkTypeName(ApplicationUtil.getApplication());

                // On a serialization failure the error text becomes the result instead, so the
                // report is still counted and may still be saved.
                try {
                    result = ObjectMapperHolder.getMapper().writeValueAsString(exceptionInfo);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                    result = "convert LocationException to json fire exception:" + e.getMessage();
                }
            }
        }

        if (!TextUtils.isEmpty(result)) {
            ++logCount;
            // Example: the first failure is saved (count 1), the second to fourth only increment,
            // the fifth is saved, then the tenth, and later ones are dropped.
            if (logCount == 1 || logCount == 5 || logCount == 10) {
                Logger.debug(TAG, "count:" + logCount);
                UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveKeyValue(TAG, result);
            }
        }

    }

    /**
     * Returns "none" when the manager reports no providers or none is enabled; otherwise the
     * enabled names are appended with no separator, so gps and network both enabled give
     * "gpsnetwork".
     */
    private static String getEnabledProviders(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();

        String result = "none";

        if (null != providers && providers.size() > 0) {
            List<String> enablesProviders = new ArrayList<>();
            for (String provider : providers) {
                if (locationManager.isProviderEnabled(provider)) {
                    enablesProviders.add(provider);
                }
            }

            // The builder starts as "none" and is cleared only when at least one provider is
            // enabled, which is how the default survives when all are off.
            StringBuilder builder = new StringBuilder(result);
            if (enablesProviders.size() > 0) {
                builder.delete(0, builder.length());
                for (String provider : enablesProviders) {
                    builder.append(provider);
                }
            }

            result = builder.toString();
        }

        return result;
    }

}
