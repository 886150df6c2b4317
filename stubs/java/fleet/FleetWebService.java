package fleet;

import com.galvizo.messenger.util.TrataInput;
import com.galvizo.messenger.ws.WS;
import com.galvizo.messenger.xml.ColetorCoordenadasWS;
import com.galvizo.messenger.xml.ColetorMensagemWS;
import com.galvizo.messenger.xml.ColetorWSTrafegoRequest;
import com.galvizo.messenger.xml.ColetorWSTrafegoResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.core.Persister;

/**
 * Stand-in for the fleet web service, which can't be had here: a small HTTP server on this machine
 * that answers the app's two calls, enviaMensagenSmartphone and listaMensagensSmartphone, in the
 * app's own XML. Every device shares one talk, kept in memory while the server runs.
 * Start: mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=fleet.FleetWebService -Dws.port=8080
 */
public class FleetWebService {

    private final HttpServer server;
    private final Persister serializer = new Persister();
    private final List<ColetorMensagemWS> messages = new ArrayList<>();
    private long lastStamp;

    public FleetWebService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(WS.REQUEST_XML, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        ColetorWSTrafegoResponse response = new ColetorWSTrafegoResponse();
        List<ColetorMensagemWS> list = new ArrayList<>();
        String imei = null;
        try {
            ColetorWSTrafegoRequest request = serializer.read(ColetorWSTrafegoRequest.class,
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            imei = request.getImei_smartphone();
            ColetorCoordenadasWS position = request.getCoordenadas();
            ColetorMensagemWS message = request.getMensagem();
            System.out.println(call + " imei=" + imei
                    + (position == null ? "" : " position=" + position.getLatitude() + "," + position.getLongitude() + " speed=" + position.getVelocidade())
                    + (message == null ? "" : " message=" + message.getMensagem()));
            if (call.equals("enviaMensagenSmartphone")) {
                lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
                message.setRemetente(imei);
                message.setData_envio_long(lastStamp);
                message.setData_envio(TrataInput.sdfTIMESTAMPCOMPLETOVIEW.format(new Date(lastStamp)));
                messages.add(message);
                response.setStatus("OK");
            } else if (call.equals("listaMensagensSmartphone")) {
                for (ColetorMensagemWS kept : messages) {
                    if (kept.getData_envio_long() >= request.getData()) {
                        list.add(kept);
                    }
                }
                response.setStatus("OK");
                response.setListaMensagens(list);
            } else {
                response.setStatus("Chamada desconhecida: " + call);
            }
        } catch (Exception e) {
            response.setStatus("Pedido invalido: " + e.getMessage());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            serializer.write(response, body, "UTF-8");
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
        // A message handed to another device than its sender's is read from then on.
        for (ColetorMensagemWS handed : list) {
            if (!handed.getRemetente().equals(imei)) {
                handed.setLida_frotas(true);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        FleetWebService service = new FleetWebService(Integer.getInteger("ws.port", 8080));
        System.out.println("Fleet web service stand-in at http://localhost:" + service.getPort());
    }
}
