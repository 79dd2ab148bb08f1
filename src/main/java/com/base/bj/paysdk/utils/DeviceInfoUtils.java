package com.base.bj.paysdk.utils;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备与应用信息（buildParams 使用）；取不到时为 ""
 */
public class DeviceInfoUtils
{
    public static String getDeviceId(Activity activity)
    {
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getPhoneModel()
    {
        return Build.MODEL;
    }

    public static String getBrand()
    {
        return Build.BRAND;
    }

    /** 第一个非回环的 IPv4 地址 */
    public static String getIpAddress()
    {
        try
        {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress address : Collections.list(ni.getInetAddresses()))
                {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                    {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAppVersion(Activity activity)
    {
        try
        {
            String name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public static String getPackageName(Activity activity)
    {
        return activity.getPackageName();
    }
}
