/*
 * Client for the messaging web service. Each public call fills a ColetorWSTrafegoRequest with the
 * IMEI, a key that GeraChave derives from it and call-specific fields, and sendRequest posts it as
 * XML and parses the XML reply. Every failure reaches the caller as null, while a parsed reply is
 * returned even when its isOK is false, so callers must check both.
 */
package com.galvizo.messenger.ws;

import android.util.Log;

import com.galvizo.messenger.util.GeraChave;
import com.galvizo.messenger.util.Statics;
import com.galvizo.messenger.xml.ColetorCoordenadasWS;
import com.galvizo.messenger.xml.ColetorMensagemWS;
import com.galvizo.messenger.xml.ColetorWSTrafegoRequest;
import com.galvizo.messenger.xml.ColetorWSTrafegoResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class WS {

    /**
     * Endpoint URLs are SERVER_URL + REQUEST_XML + the method name, e.g. ending in
     * "/coletor/xml/enviaMensagenSmartphone".
     */
    public static String REQUEST_XML = "/webservice/restful-services/coletor/xml/";
    public static String SERVER_URL = "https://www.mensageiro.example";

    public ColetorWSTrafegoResponse enviaMensagenSmartphone( String imeiSmartphone,
                                                             ColetorMensagemWS mensagem,
                                                             ColetorCoordenadasWS coordenadas) {
        try {
            Log.v(Statics.LOG,"Entrou no evento enviaMensagenSmartphone");
            String url = SERVER_URL + REQUEST_XML + "enviaMensagenSmartphone";
            ColetorWSTrafegoRequest request = new ColetorWSTrafegoRequest();
            request.setImei_smartphone(imeiSmartphone);
            // The key is recomputed from the IMEI on every call; a null IMEI gives passo + mac
            // text ending in "null" rather than an exception.
            request.setKey(GeraChave.geraChave(imeiSmartphone));
            request.setMensagem(mensagem);
            request.setCoordenadas(coordenadas);
            ColetorWSTrafegoResponse response = sendRequest(url, request);
            if (response == null) {
                return null;
            } else {
                Log.v("BdvWs", "Retornou");
                return response;
            }
        } catch (Exception e) {
            Log.e("BdvWs",
                    "Erro ao processar metodo enviaMensagenSmartphone: " + e.getMessage());
        }

        return null;
    }

    /**
     * data carries the lastMessageLong value that WS_GET_MESSAGE passes in; the rest of the
     * request is built as in enviaMensagenSmartphone, without a message.
     */
    public ColetorWSTrafegoResponse listaMensagensSmartphone( String imeiSmartphone,
                                                              long data,
                                                              ColetorCoordenadasWS coordenadas) {
        try {
            Log.v(Statics.LOG,"Entrou no evento listaMensagensSmartphone");
            String url = SERVER_URL + REQUEST_XML + "listaMensagensSmartphone";
            ColetorWSTrafegoRequest request = new ColetorWSTrafegoRequest();
            request.setImei_smartphone(imeiSmartphone);
            request.setData(data);
            request.setKey(GeraChave.geraChave(imeiSmartphone));
            request.setCoordenadas(coordenadas);
            ColetorWSTrafegoResponse response = sendRequest(url, request);
            if (response == null) {
                return null;
            } else {
                Log.v("BdvWs", "Retornou");
                return response;
            }
        } catch (Exception e) {
            Log.e("BdvWs",
                    "Erro ao processar metodo listaMensagensSmartphone: " + e.getMessage());
        }
        return null;
    }

    /**
     * Blocking network call that Android rejects on the main thread, which is why WS_GET_MESSAGE
     * calls it from doInBackground.
     */
    private ColetorWSTrafegoResponse sendRequest(String serviceUrl, ColetorWSTrafegoRequest request) {
        Log.v("BdvWs", "Enviando request");
        try {
            Serializer serializer = new Persister();
            StringWriter writer = new StringWriter();
            // The request is serialized fully into memory before any connection is opened, so a
            // serialization error sends nothing.
            serializer.write(request, writer);

            URL url = new URL(serviceUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Accept", "application/xml");
            urlConnection.setRequestProperty("Content-Type", "application/xml");

            urlConnection.setRequestMethod("POST");
            // setDoOutput(true) must come before getOutputStream, which opens the connection so
            // the body goes out as the POST payload.
            urlConnection.setDoOutput(true);

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

            bufferedWriter.write(writer.toString());
            bufferedWriter.flush();
            bufferedWriter.close();
            out.close();

            urlConnection.connect();

            // Read the response and convert to a String
            InputStream in = (InputStream) urlConnection.getContent();
            // The reply is decoded with the platform default charset, not the UTF-8 used for the
            // request, and read one char at a time into tb.
            InputStreamReader isr = new InputStreamReader(in);
            int caractere;
            StringBuilder tb = new StringBuilder();

            while ((caractere = isr.read()) != -1) {
                tb.append((char) caractere);
            }
            isr.close();
            urlConnection.disconnect();

            Log.d("responseXml", tb.toString());
            // Persister parses the whole reply string; malformed XML throws and is caught below,
            // giving null.
            ColetorWSTrafegoResponse saida = serializer.read(ColetorWSTrafegoResponse.class, tb.toString());
            // Both branches return saida; isOK only chooses the log line.
            if (saida != null) {
                if (saida.isOK()) {
                    return saida;
                } else {
                    Log.e("Serializou", "Saida isOk #not");
                    return saida;
                }
            } else {
                Log.e("BdvWs", "Saida nulo");
                return null;
            }
        } catch (Exception e) {
            Log.e("BdvWs", "Erro ao processar metodo sendRequest: " + e.getMessage() + ". Req");
            return null;
        }
    }
}
