// Stand-in for the short-video open platform's client-ticket endpoint, POST /oauth/get_client_ticket
// (part of the local stand-in server). It takes the form field client_code and either a CSR
// (header bd-ticket-guard-client-csr, first call) or the cert issued earlier
// (bd-ticket-guard-client-cert), both Base64 of PEM. For a CSR it issues a certificate over the CSR's
// public key, signed by a key of its own. It answers a new ticket and a ts_sign (its signature over
// the ticket and the client's public key) in the Base64 JSON header Bd-Ticket-Guard-Server-Data.
package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public final class ClientTicketHandler implements HttpHandler {
    public static final String PATH = "/oauth/get_client_ticket";

    private static final X500Name ISSUER = new X500Name("CN=stand-in client-ticket CA");
    private static final long CERT_DAYS = 365;

    private final SecureRandom random = new SecureRandom();
    private final KeyPair issuerKey;

    public ClientTicketHandler() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            issuerKey = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String clientCode = formField(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "client_code");
            String csrHeader = exchange.getRequestHeaders().getFirst("bd-ticket-guard-client-csr");
            String certHeader = exchange.getRequestHeaders().getFirst("bd-ticket-guard-client-cert");
            System.out.println("POST " + PATH + " client_code=" + clientCode
                    + (certHeader != null ? " with cert" : csrHeader != null ? " with csr" : ""));
            if (clientCode == null || clientCode.isEmpty()) {
                answer(exchange, 10001, "client_code is empty", null);
                return;
            }
            JsonObject serverData = new JsonObject();
            PublicKey clientKey;
            try {
                if (certHeader != null && !certHeader.isEmpty()) {
                    clientKey = CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certHeader)))
                            .getPublicKey();
                } else if (csrHeader != null && !csrHeader.isEmpty()) {
                    PKCS10CertificationRequest csr = parseCsr(Base64.getMimeDecoder().decode(csrHeader));
                    clientKey = new JcaPKCS10CertificationRequest(csr).getPublicKey();
                    serverData.addProperty("client_cert", issue(csr, clientKey));
                } else {
                    answer(exchange, 10002, "neither csr nor cert", null);
                    return;
                }
            } catch (Exception e) {
                answer(exchange, 10003, "bad csr or cert: " + e.getMessage(), null);
                return;
            }
            String ticket = "tk." + HexFormat.of().formatHex(randomBytes(16));
            serverData.addProperty("ticket", ticket);
            serverData.addProperty("ts_sign", "ts.1." + tsSign(ticket, clientKey));
            answer(exchange, 0, "", serverData);
        }
    }

    private static PKCS10CertificationRequest parseCsr(byte[] pem) throws Exception {
        try (PEMParser parser = new PEMParser(new StringReader(new String(pem, StandardCharsets.UTF_8)))) {
            Object object = parser.readObject();
            if (!(object instanceof PKCS10CertificationRequest)) {
                throw new IllegalArgumentException("not a certificate request");
            }
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) object;
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                throw new IllegalArgumentException("request signature does not verify");
            }
            return csr;
        }
    }

    /** A PEM certificate for the CSR's subject and public key, signed with the issuer key. */
    private String issue(PKCS10CertificationRequest csr, PublicKey clientKey) throws Exception {
        Date now = new Date();
        Date end = new Date(now.getTime() + CERT_DAYS * 24 * 3600 * 1000);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ISSUER,
                new BigInteger(64, random), now, end, csr.getSubject(), clientKey);
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(builder.build(
                    new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.getPrivate())));
        }
        return pem.toString();
    }

    /** Base64 of the issuer's signature over the ticket and a digest of the client's public key. */
    private String tsSign(String ticket, PublicKey clientKey) throws IOException {
        try {
            String keyDigest = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(clientKey.getEncoded()));
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(issuerKey.getPrivate());
            signature.update((ticket + "," + keyDigest).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    /** The platform's envelope; on success the server data goes in its header. */
    private void answer(HttpExchange exchange, int errorCode, String description, JsonObject serverData)
            throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("error_code", errorCode);
        data.addProperty("description", description);
        JsonObject body = new JsonObject();
        body.addProperty("message", errorCode == 0 ? "success" : "error");
        body.add("data", data);
        exchange.getResponseHeaders().set("X-Tt-Logid", HexFormat.of().formatHex(randomBytes(8)));
        if (serverData != null) {
            exchange.getResponseHeaders().set("Bd-Ticket-Guard-Server-Data", Base64.getEncoder()
                    .encodeToString(serverData.toString().getBytes(StandardCharsets.UTF_8)));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
