/*
 * Returns the device's SDK level, so version checks can go through one method.
 */
package com.galvator.utils;

public class SdkVersion
{
    public static int getSdkVersion()
    {
        return android.os.Build.VERSION.SDK_INT;
    }
}
