/*
 * Serializable value object for Simple XML, which writes each field as a child element named after
 * it; once built, its fields change only when Simple XML fills them on read.
 */
package com.galvizo.messenger.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Position of the device sent with every request: latitude, longitude and speed of the last fix.
 */
@Root
public class ColetorCoordenadasWS implements Serializable {
    @Element
    private double latitude;
    @Element
    private double longitude;
    @Element
    private double velocidade;

    /**
     * Simple XML needs this empty constructor to create the object before it sets the fields while
     * reading.
     */
    public ColetorCoordenadasWS() {

    }

    public ColetorCoordenadasWS(double latitude, double longitude, double velocidade) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.velocidade = velocidade;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getVelocidade() {
        return velocidade;
    }
}
