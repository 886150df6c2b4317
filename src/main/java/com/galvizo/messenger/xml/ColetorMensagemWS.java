/*
 * Message record that Simple XML reads and writes, used both inside a send request and as an entry
 * in the stored received and to-send lists. It keeps the send time in two forms, the string
 * data_envio and the number data_envio_long. Every element is optional, so a document that lacks
 * some of them still parses, and the missing fields keep their Java defaults.
 */
package com.galvizo.messenger.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class ColetorMensagemWS implements Serializable {
    @Element(required = false)
    private String categoria;
    @Element(required = false)
    private String codigo_motorista;
    @Element(required = false)
    private String data_envio;
    /**
     * If the element is absent, the primitive stays false; the same holds for data_envio_long,
     * which stays 0.
     */
    @Element(required = false)
    private boolean lida_frotas;
    @Element(required = false)
    private String mensagem;
    @Element(required = false)
    private String remetente;
    @Element(required = false)
    private long data_envio_long;

    /**
     * Simple XML needs a no-argument constructor to build instances while reading.
     */
    public ColetorMensagemWS() {

    }

    /**
     * Sets only the text, sender and numeric send time; categoria, codigo_motorista and data_envio
     * stay null, and lida_frotas stays false.
     */
    public ColetorMensagemWS(String mensagem, String remetente, long dataEnvio) {
        this.mensagem = mensagem;
        this.remetente = remetente;
        this.data_envio_long = dataEnvio;
    }

    public boolean isLida_frotas() {
        return lida_frotas;
    }

    public void setLida_frotas(boolean lida_frotas) {
        this.lida_frotas = lida_frotas;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getRemetente() {
        return remetente;
    }

    public void setRemetente(String remetente) {
        this.remetente = remetente;
    }

    public String getData_envio() {
        return data_envio;
    }

    public void setData_envio(String data_envio) {
        this.data_envio = data_envio;
    }

    public long getData_envio_long() {
        return data_envio_long;
    }

    public void setData_envio_long(long data_envio_long) {
        this.data_envio_long = data_envio_long;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public String getCodigo_motorista() {
        return codigo_motorista;
    }

    public void setCodigo_motorista(String codigo_motorista) {
        this.codigo_motorista = codigo_motorista;
    }

}
