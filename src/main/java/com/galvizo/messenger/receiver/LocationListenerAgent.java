/*
 * A service that cannot be bound and also acts as a GPS listener: each fix overwrites the shared
 * coordinates in Statics.
 */
package com.galvizo.messenger.receiver;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.IBinder;

import com.galvizo.messenger.util.Statics;
import com.galvizo.messenger.xml.ColetorCoordenadasWS;

/**
 * Receives the GPS updates that Messenger asks for and keeps the last fix in Statics, so that the
 * next request to the web service carries it.
 */
public class LocationListenerAgent extends Service implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
        // Each fix builds a new object and keeps only latitude, longitude and speed, which
        // Location gives in metres per second; altitude, accuracy and the fix time are dropped.
        Statics.setCoordenadasWS(new ColetorCoordenadasWS(location.getLatitude(), location.getLongitude(), location.getSpeed()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses every bind.
        return null;
    }
}
