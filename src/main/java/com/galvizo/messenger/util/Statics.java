/*
 * Holds process-wide state in static fields: the SmartData message store that the alarm receiver,
 * the web-service tasks and the XML persistence read and replace, the last coordinates, the device
 * IMEI and the last server status, plus the storage names and the permission list.
 */
package com.galvizo.messenger.util;

import android.Manifest;

import com.galvizo.messenger.xml.ColetorCoordenadasWS;
import com.galvizo.messenger.xml.SmartData;

import java.util.Arrays;
import java.util.List;

public class Statics {

    /**
     * Starts as a new SmartData so getters return an object before ReadXML swaps in the loaded
     * one.
     */
    private static SmartData smartData = new SmartData();
    private static ColetorCoordenadasWS coordenadasWS = new ColetorCoordenadasWS(0,0,0);
    /**
     * Set from each fetch reply; WS_GET_MESSAGE compares it with "OK" to choose between merging
     * and an error dialog.
     */
    public static String statusCode;
    public static String fileDir = "MessengerData";
    public static String LOG = "DDMXMessenger";
    public static String fileName = "Messages.xml";
    /**
     * Sent as the device identifier and compared with each message's sender to tell this device's
     * messages from others.
     */
    public static String imei;
    public static List<String> LIST_PERMISSIONS = Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    public static SmartData getSmartData() {
        return smartData;
    }

    public static void setSmartData(SmartData smartData) {
        Statics.smartData = smartData;
    }

    public static String getStatusCode() {
        return statusCode;
    }

    public static void setStatusCode(String statusCode) {
        Statics.statusCode = statusCode;
    }

    public static ColetorCoordenadasWS getCoordenadasWS() {
        return coordenadasWS;
    }

    public static void setCoordenadasWS(ColetorCoordenadasWS coordenadasWS) {
        Statics.coordenadasWS = coordenadasWS;
    }

    public static String getImei() {
        return imei;
    }

    public static void setImei(String imei) {
        Statics.imei = imei;
    }
}
