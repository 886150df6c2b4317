/*
 * Reply read by Simple XML: a status that must be present, and an optional message list.
 */
package com.galvizo.messenger.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer of the traffic service: a required status, "OK" on success, and the messages of a
 * listaMensagensSmartphone call, absent otherwise.
 */
@Root(name = "ColetorWSTrafegoResponse")
public class ColetorWSTrafegoResponse implements Serializable {

    @Element
    private String status;

    /**
     * When the element is absent the field stays null rather than an empty list, so callers of
     * getListaMensagens must check for null.
     */
    @ElementList(name = "listaMensagens", entry = "mensagem", required = false)
    private List<ColetorMensagemWS> listaMensagens;

    /**
     * The literal is compared first, so a null status gives false rather than throwing; any other
     * text, such as an error message, means failure.
     */
    public boolean isOK() {
        return "OK".equals(status);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<ColetorMensagemWS> getListaMensagens() {
        return listaMensagens;
    }

    public void setListaMensagens(List<ColetorMensagemWS> listaMensagens) {
        this.listaMensagens = listaMensagens;
    }
}
