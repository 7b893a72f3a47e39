/*
 * Helpers for reading a whole file into a byte array, turning a service action into an explicit
 * intent, and framing outgoing bytes with a two-byte length prefix and a trailing LRC checksum.
 * Failures are logged through LogUtils and reported by returning an empty array or null rather
 * than by throwing.
 */
package com.tortebex.easylink.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.pax.commonlib.convert.Convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class CommonUtils {

    private CommonUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Sizes the buffer from available() and fills it with a single read, logging the count read;
     * the stream is closed in the finally block on every path.
     */
    public static byte[] getFileContent(String filePath) {
        File file = new File(filePath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            int length = fis.available();
            byte[] buffer = new byte[length];
            int recv = fis.read(buffer);
            LogUtils.i("fileInputStream recv code:" + recv);
            return buffer;
        } catch (IOException e) {
            LogUtils.e("", e);
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LogUtils.e("", e);
                }
            }
        }
        // Reached only after an IOException, including a missing file, so callers get an empty
        // array, never null.
        return new byte[0];
    }

    public static Intent getExplicitIntent(Context context, String action) {

        // Retrieve all services that can match the given intent
        Intent implicit = new Intent(action);
        PackageManager pm = context.getPackageManager();
        // Zero matches or more than one match both yield null; only a single matching service is
        // turned into an explicit intent.
        List<ResolveInfo> resInfo = pm.queryIntentServices(implicit, 0);

        // Make sure only one match was found
        if (resInfo == null || resInfo.size() == 0) {
            LogUtils.e("No servers found.");
            return null;
        }
        if (resInfo.size() == 1) {
            ResolveInfo serviceInfo = resInfo.get(0);
            // Get component info and create ComponentName
            Intent explicit = new Intent(implicit);
            ServiceInfo resServiceInfo = serviceInfo.serviceInfo;
            ComponentName component = new ComponentName(
                    resServiceInfo.applicationInfo.packageName,
                    resServiceInfo.name);
            // Set the component to be explicit
            explicit.setComponent(component);
            return explicit;
        } else {
            LogUtils.e("Multiple servers found.");
        }
        return null;
    }

    /*
     * Get the data to be sent, prefixed with its length and followed by the LRC value
     */
    public static byte[] getLrcData(byte[] sendValue) {
        // Lengths above 32767 wrap when cast to short, so the prefix covers only data up to that
        // size.
        short len = (short) sendValue.length;
        byte[] lenBytes = new byte[2];
        Convert.short2ByteArray(len, lenBytes, 0);
        /*
         * LRC over length and data
		 */
        byte lrcByte = (byte) (lenBytes[0] ^ lenBytes[1]);
        for (byte tmp : sendValue) {
            lrcByte = (byte) (lrcByte ^ tmp);
        }

        // The frame holds the two length bytes, the data and one LRC byte, so two data bytes give
        // five bytes with the LRC last.
        byte[] realSendBytes = new byte[lenBytes.length + sendValue.length + 1];
        realSendBytes[0] = lenBytes[0];
        realSendBytes[1] = lenBytes[1];

        System.arraycopy(sendValue, 0, realSendBytes, 2, sendValue.length);
        realSendBytes[lenBytes.length + sendValue.length] = lrcByte;
        return realSendBytes;
    }
}
