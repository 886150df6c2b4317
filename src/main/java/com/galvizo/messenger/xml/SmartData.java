/*
 * Local store kept as a Simple XML document: the numeric time of the last message plus the lists
 * of received messages and messages still waiting to be sent. Both lists are written inline, so
 * each item appears directly under SmartData under its entry name. The getters hand out the live
 * lists, and WS_SEND_MESSAGE adds to and removes from messagesToSendList through them.
 */
package com.galvizo.messenger.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "SmartData")
public class SmartData implements Serializable {

    @Element
    long lastMessageLong;
    /**
     * Optional and created empty, so a document without entries still loads and the getters return
     * a list rather than null, unless a setter replaces it with null.
     */
    @ElementList(entry = "messagesReceivedList", inline = true, required = false)
    List<ColetorMensagemWS> messagesReceivedList = new ArrayList<>();
    @ElementList(entry = "messagesToSendList", inline = true, required = false)
    List<ColetorMensagemWS> messagesToSendList = new ArrayList<>();

    public long getLastMessageLong() {
        return lastMessageLong;
    }

    public void setLastMessageLong(long lastMessageLong) {
        this.lastMessageLong = lastMessageLong;
    }

    public List<ColetorMensagemWS> getMessagesReceivedList() {
        return messagesReceivedList;
    }

    public void setMessagesReceivedList(List<ColetorMensagemWS> messagesReceivedList) {
        this.messagesReceivedList = messagesReceivedList;
    }

    public List<ColetorMensagemWS> getMessagesToSendList() {
        return messagesToSendList;
    }

    public void setMessagesToSendList(List<ColetorMensagemWS> messagesToSendList) {
        this.messagesToSendList = messagesToSendList;
    }
}
