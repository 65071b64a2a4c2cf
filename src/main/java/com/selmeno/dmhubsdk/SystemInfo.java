package com.selmeno.dmhubsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class SystemInfo {
    private static SystemInfo instance;
    private static final Object instanceLock = new Object();

    private final Context appContext;
    private final String osVersion;
	private final String versionName;
	private final Integer versionCode;
    private final Boolean nfcSupported;
    private final Boolean telephonySupported;
    private final DisplayMetrics displayMetrics;

	/**
	 * The first caller's context is kept and later contexts are ignored. Every value read in the
	 * constructor is read only once.
	 */
	static SystemInfo getInstance(final Context context) {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new SystemInfo(context);
			}
		}
		return instance;
	}

    private SystemInfo(final Context context) {
        this.appContext = context;
        this.osVersion = Build.VERSION.RELEASE == null ? "UNKNOWN" : Build.VERSION.RELEASE;

	    String vName;
	    Integer vCode;
		final PackageManager pm = this.appContext.getPackageManager();

		try {
			final PackageInfo info = pm.getPackageInfo(this.appContext.getPackageName(), 0);
			vName = info.versionName;
			vCode = info.versionCode;
		} catch (final Exception e) {
			Logger.warn("DMHubSDK.SysInfo", "System information constructed with a context that apparently doesn't exist.");
			vName = null;
			vCode = null;
		}
		this.versionName = vName;
		this.versionCode = vCode;

		Boolean nfcSupported = null;
        Boolean telephonySupported = null;

        // hasSystemFeature is looked up reflectively. If the lookup or the call fails, both flags
        // stay null, meaning unknown rather than false.
        Method hasSystemFeatureMethod = null;
        final Class<? extends PackageManager> pmClass = pm.getClass();
        try {
            hasSystemFeatureMethod = pmClass.getMethod("hasSystemFeature", String.class);
        } catch (final NoSuchMethodException ignored) {
        }
        if (hasSystemFeatureMethod != null) {
            try {
                nfcSupported = (Boolean) hasSystemFeatureMethod.invoke(pm, PackageManager.FEATURE_NFC);
                telephonySupported = (Boolean) hasSystemFeatureMethod.invoke(pm, PackageManager.FEATURE_TELEPHONY);
            } catch (final Exception e) {
                Logger.warn("DMHubSDK.SysInfo", "System version appeared to support PackageManager.hasSystemFeature, but we were unable to call it.");
            }
        }
        this.nfcSupported = nfcSupported;
        this.telephonySupported = telephonySupported;

        // Stays all zeros when there is no window manager.
        displayMetrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager) this.appContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
    }

    String getOsVersion() {
        return osVersion;
    }

	String getVersionName() {
		return versionName;
	}

	Integer getVersionCode() {
		return versionCode;
	}

    Boolean getNfcSupported() {
        return nfcSupported;
    }

    Boolean getTelephonySupported() {
        return telephonySupported;
    }

    DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    String getCarrierName() {
        final TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getNetworkOperatorName();
        }
        return null;
    }

	@SuppressLint("MissingPermission")
	Boolean isBluetoothEnabled() {
		// null means unknown: no BLUETOOTH permission, no adapter, or an exception.
		Boolean flag = null;
		try {
			if (hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    flag = adapter.isEnabled();
                }
			}
		} catch (Exception e) {}
        return flag;
	}

	String getBluetoothType() {
		String type = "none";
		// BLE is checked first, so a device with both reports "ble". The version check keeps the
		// BLE feature test off older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			type = "ble";
		} else if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			type = "classic";
		}
		return type;
	}

	@SuppressLint("MissingPermission")
	String getNetworkType() {
		// Returns null when status can't be read (no permission, no manager, exception) and "none"
		// when disconnected. Otherwise "wifi" takes precedence over a mobile generation.
		try {
			if (!hasPermission(appContext, Manifest.permission.ACCESS_NETWORK_STATE)) {
				Logger.logMissingPermission(Manifest.permission.ACCESS_NETWORK_STATE, "DMHubSDK will not be able to get network status!");
				return null;
			}
			final ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return null;
			}
			final NetworkInfo currentNet = connectivityManager.getActiveNetworkInfo();
			if (currentNet == null) {
				return "none";
			}
			if (!currentNet.isConnectedOrConnecting()) {
				return "none";
			}
			final NetworkInfo wifiNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiNet != null) {
				final NetworkInfo.State wifiState = wifiNet.getState();
				if (wifiState != null && (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING)) {
					return "wifi";
				}
			}
			final NetworkInfo mobileNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNet == null) {
                return "none";
            }
            final NetworkInfo.State mobileState = mobileNet.getState();
            final String mobileSubtypeName = mobileNet.getSubtypeName();
            String state = "none";
            if (mobileState != null && (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING)) {
                // Grouping uses the active network's subtype code. Unlisted codes fall back to the
                // mobile network's subtype name, and anything still unmatched is "mobile".
                switch (currentNet.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        state = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        state = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        state = "4G";
                        break;
                    default:
                        state = "mobile";
                        if (mobileSubtypeName.equalsIgnoreCase("WCDMA") || mobileSubtypeName.equalsIgnoreCase("TD-SCDMA") || mobileSubtypeName.equalsIgnoreCase("CDMA2000")) {
                            state = "3G";
                        }
                        break;
                }
			}
			return state;
		} catch (Exception e) {
			return null;
		}
	}

    @SuppressLint("MissingPermission")
    boolean isNetworkConnected(boolean wifiOnly) {
		// Being unable to check (no permission or no manager) counts as connected, but an
		// exception counts as not connected.
		try {
			if (!hasPermission(appContext, Manifest.permission.ACCESS_NETWORK_STATE)) {
				Logger.logMissingPermission(Manifest.permission.ACCESS_NETWORK_STATE, "DMHubSDK will not be able to get network status, will assume we are wifi mode!");
				return true;
			}
			final ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return true;
			}
			// will be null if disconnected, and not-null if connected
			final NetworkInfo currentNet = connectivityManager.getActiveNetworkInfo();
			if (currentNet == null) {
				return false;
			}
			if (!currentNet.isConnectedOrConnecting()) {
				return false;
			}
			// wifiOnly additionally requires the wifi network to be connected or connecting.
			if (!wifiOnly) {
				return true;
			}
			final NetworkInfo wifiNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiNet == null) {
				return false;
			}
			final NetworkInfo.State wifiState = wifiNet.getState();
            return wifiState != null && (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING);
		} catch (final Exception e) {
			return false;
		}
	}

	private static final Object labelLock = new Object();
	private static String appLabel;

    /**
     * Get current app label name
     *
     * @param context application context
     * @return current app label name
     */
	static String getAppLabel(Context context) {
		// Computed once per process from the first context given. A failure caches "", so it is
		// never retried.
		synchronized (labelLock) {
			if (appLabel == null) {
				try {
					appLabel = context.getResources().getString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes);
				} catch (Exception e) {
					appLabel = "";
				}
			}
		}
		return appLabel;
	}

    private static Map<String, String> deviceInfoCache;
	private final static Object cacheLock = new Object();

	/**
	 * Get current devices info
	 *
	 * @param context the application context
	 * @return a {@link Map} which contains devices info
	 */
    static Map<String, String> getDeviceInfo(Context context) {
		// The map is built once and the cached map itself is returned, not a copy. Later calls
		// retry only imei, since the permission may be granted after the first call. Identifiers
		// with no value are left out.
		synchronized (cacheLock) {
			if (deviceInfoCache == null) {
				deviceInfoCache = new HashMap<>();
				deviceInfoCache.put("os", "Android");
				String imei = getImei(context);
				if (imei != null) {
					deviceInfoCache.put("imei", imei);
				}
				String serialNo = getSerialNumber();
				if (serialNo != null) {
					deviceInfoCache.put("serial", serialNo);
				}
				String androidId = getAndroidId(context);
				if (androidId != null) {
					deviceInfoCache.put("androidId", androidId);
				}
				String mac = getMacAddress(context);
				if (mac != null) {
					deviceInfoCache.put("mac", mac);
				}
				deviceInfoCache.put("manufacturer", Build.MANUFACTURER == null ? "UNKNOWN" : Build.MANUFACTURER);
				deviceInfoCache.put("brand", Build.BRAND == null ? "UNKNOWN" : Build.BRAND);
				deviceInfoCache.put("model", Build.MODEL == null ? "UNKNOWN" : Build.MODEL);
			} else {
				if (deviceInfoCache.get("imei") == null) {
					String imei = getImei(context);
					if (imei != null) {
						deviceInfoCache.put("imei", imei);
					}
				}
			}
		}
		return deviceInfoCache;
    }

	@SuppressLint({"MissingPermission", "HardwareIds"})
	private static String getImei(Context context) {
		String imei = null;
		try {
			// Tries getImei reflectively, then getDeviceId. A blank or all-zero result becomes
			// null.
			if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    try {
                        imei = (String) tm.getClass().getDeclaredMethod("getImei").invoke(tm);
                    } catch (Exception ignored) {}
                    if (imei == null) {
                        imei = tm.getDeviceId();
                    }
				}
			}
		} catch (Exception ignored) {}
		return imei == null || imei.trim().isEmpty() || "000000000000000".equals(imei) ? null : imei;
	}

	@SuppressLint({"PrivateApi", "HardwareIds"})
	private static String getSerialNumber() {
		String serialNo = null;
		try {
			// From API 26 Build.SERIAL is skipped and only the system property is read. Empty or
			// "unknown" becomes null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				serialNo = null;
			} else {
				serialNo = Build.SERIAL;
			}
			if (serialNo == null) {
				Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
				serialNo = (String) systemPropertiesClass.getDeclaredMethod("get", String.class).invoke(systemPropertiesClass, "ro.serialno");
			}
		} catch (Exception ignored) {}
		return serialNo == null || serialNo.isEmpty() || "unknown".equals(serialNo) ? null : serialNo;
	}

	@SuppressLint("HardwareIds")
	private static String getAndroidId(Context context) {
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception ignored) {}
		return androidId == null || androidId.isEmpty() ? null : androidId;
	}

	@SuppressLint({"MissingPermission", "HardwareIds"})
	private static String getMacAddress(Context context) {
		// This placeholder counts as no address. In that case, or on any failure, the interface's
		// hardware address is tried.
		final String invalidMAC = "02:00:00:00:00:00";
		String mac = invalidMAC;
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm != null && hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
				WifiInfo wi = wm.getConnectionInfo();
				if (wi != null) {
					mac = wi.getMacAddress();
					if (mac != null && !invalidMAC.equals(mac)) {
						return mac;
					}
				}
			}
		} catch (Exception ignored) {}
		mac = getHardwareMacAddress(context);
		return mac == null || invalidMAC.equals(mac) ? null : mac;
	}

	@SuppressLint({"PrivateApi"})
	private static String getHardwareMacAddress(Context context) {
		if (!hasPermission(context, Manifest.permission.INTERNET)) {
			return null;
		}
		String interfaceName;
		// The interface name comes from a system property, or "wlan0" if it is unset or reflection fails.
		try {
			Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
			interfaceName = (String) systemPropertiesClass.getDeclaredMethod("get", String.class, String.class).invoke(systemPropertiesClass, "wifi.interface", "wlan0");
		} catch (Exception ignored) {
			interfaceName = "wlan0";
		}
		try {
			// Only the first interface with that name is used; if it has no address the result is
			// null.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.getName().equalsIgnoreCase(interfaceName)) {
					continue;
				}
				byte[] macBytes = ni.getHardwareAddress();
				if (macBytes == null || macBytes.length == 0) {
					return null;
				}
				// Uppercase hex joined by colons, e.g. bytes {0x0A, 0x1B} give "0A:1B".
				StringBuilder macAddress = new StringBuilder();
				for (byte b : macBytes) {
					macAddress.append(String.format("%02X:", b));
				}
				if (macAddress.length() > 0) {
					macAddress.deleteCharAt(macAddress.length() - 1);
				}
				return macAddress.toString();
			}
		} catch (Exception ignored) {}
		return null;
	}

	////////////////////////////////////////////////////////
	// @region Private Methods
	////////////////////////////////////////////////////////

	/**
	 * Check the app has the given {@code permission}
	 *
	 * @param context the application context
	 * @param permission the given permission
	 * @return true if the app has the given permission otherwise false
	 */
	private static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
