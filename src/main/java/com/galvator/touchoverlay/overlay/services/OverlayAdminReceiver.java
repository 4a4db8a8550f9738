package com.galvator.touchoverlay.overlay.services;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that lets the overlay lock the screen (res/xml/device_admin.xml).
 */
public class OverlayAdminReceiver extends DeviceAdminReceiver {
}
