/*
 * Root element of a send request in Simple XML: the device IMEI, a key, a numeric timestamp, and
 * optionally the sender's coordinates and the message itself. The coordinates and the message may
 * be absent, while data, imei_smartphone and key must be present. Because data is a primitive
 * long, it always has a value, 0 when unset.
 */
package com.galvizo.messenger.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ColetorWSTrafegoRequest")
public class ColetorWSTrafegoRequest implements Serializable {

    @Element(name = "coordenadas", required = false)
    private ColetorCoordenadasWS coordenadas;

    @Element
    private long data;

    /**
     * Required with no default, so imei_smartphone and key must be set before writing; Simple XML
     * rejects a required element whose value is null.
     */
    @Element
    private String imei_smartphone;

    @Element
    private String key;

    @Element(name = "mensagem", required = false)
    private ColetorMensagemWS mensagem;

    public ColetorCoordenadasWS getCoordenadas() {
        return coordenadas;
    }

    public void setCoordenadas(ColetorCoordenadasWS coordenadas) {
        this.coordenadas = coordenadas;
    }

    public ColetorMensagemWS getMensagem() {
        return mensagem;
    }

    public void setMensagem(ColetorMensagemWS mensagem) {
        this.mensagem = mensagem;
    }

    public String getImei_smartphone() {
        return imei_smartphone;
    }

    public void setImei_smartphone(String imei_smartphone) {
        this.imei_smartphone = imei_smartphone;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getData() {
        return data;
    }

    public void setData(long data) {
        this.data = data;
    }
}
