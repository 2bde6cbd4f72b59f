package com.VelriRen.security.chat.lock.reciver;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin; its policy is res/xml/device_admin.xml.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
