/*
 * Stand-in for the speech-recognition service that MainActivity streams to
 * (wss://speech-service.example), which can't be had here. It serves that name on this machine
 * (stubs/hosts maps it to 127.0.0.1) over TLS on port 443, with a certificate made at start that the
 * JVM is told to trust. It takes the credential headers and the config, and finds the speech
 * segments in the audio by their energy: it recognises no words, and a segment's text is its length.
 */
package speechservice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

public final class SpeechServiceStandIn extends Dispatcher implements AutoCloseable {
    public static final String HOST = "speech-service.example";
    /** Mean square of a 20 ms frame above which the frame is speech (an RMS of 1000). */
    static final double LOUD_FRAME_ENERGY = 1000.0 * 1000.0;
    private static final String TRUST_PASSWORD = "stand-in";

    private final MockWebServer server = new MockWebServer();
    /** Every accepted connection, in order. */
    public final List<Session> sessions = new CopyOnWriteArrayList<>();

    /** Starts serving on 127.0.0.1:443 and makes this JVM trust the new certificate. */
    public static SpeechServiceStandIn start() throws IOException, GeneralSecurityException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(HOST, certificate.certificate());
        File trustFile = File.createTempFile("speech-service-trust", ".p12");
        trustFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, TRUST_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        SpeechServiceStandIn service = new SpeechServiceStandIn();
        HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        service.server.useHttps(tls.sslSocketFactory(), false);
        service.server.setDispatcher(service);
        service.server.start(InetAddress.getByName("127.0.0.1"), 443);
        return service;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (isEmpty(request.getHeader("x-api-key")) || isEmpty(request.getHeader("x-customer-id"))) {
            return new MockResponse().setResponseCode(401);
        }
        Session session = new Session(request);
        sessions.add(session);
        return new MockResponse().withWebSocketUpgrade(session);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /** One connection: what the app sent on it, and the segments found in its audio so far. */
    public static final class Session extends WebSocketListener {
        public final RecordedRequest request;
        public volatile JsonObject config;
        public volatile int closeCode = -1;
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        private int sampleRate;
        private int frameSamples;
        private double frameEnergy;
        private int samplesInFrame;
        private int segmentId;
        private int segmentFrames;
        private boolean segmentGrew;

        Session(RecordedRequest request) {
            this.request = request;
        }

        public synchronized byte[] audio() {
            return audio.toByteArray();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (config == null) {
                JsonObject received = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("config");
                synchronized (this) {
                    sampleRate = received.get("sample_rate").getAsInt();
                    frameSamples = sampleRate / 50;
                }
                config = received;
            }
        }

        /** 16-bit little-endian mono PCM at the config's sample rate. */
        @Override
        public synchronized void onMessage(WebSocket webSocket, ByteString bytes) {
            byte[] pcm = bytes.toByteArray();
            audio.write(pcm, 0, pcm.length);
            if (frameSamples == 0) {
                return;
            }
            segmentGrew = false;
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                frameEnergy += (double) sample * sample;
                if (++samplesInFrame == frameSamples) {
                    endFrame(webSocket, frameEnergy / frameSamples > LOUD_FRAME_ENERGY);
                    frameEnergy = 0;
                    samplesInFrame = 0;
                }
            }
            if (segmentGrew) {
                send(webSocket, "partial");
            }
        }

        private void endFrame(WebSocket webSocket, boolean loud) {
            if (loud) {
                if (segmentFrames == 0) {
                    segmentId++;
                }
                segmentFrames++;
                segmentGrew = true;
            } else if (segmentFrames > 0) {
                send(webSocket, "complete");
                segmentFrames = 0;
                segmentGrew = false;
            }
        }

        private void send(WebSocket webSocket, String type) {
            JsonObject result = new JsonObject();
            result.addProperty("segment_id", String.valueOf(segmentId));
            result.addProperty("text", String.format(Locale.ROOT, "%.2f s",
                    segmentFrames * (double) frameSamples / sampleRate));
            result.addProperty("type", type);
            webSocket.send(result.toString());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            closeCode = code;
            webSocket.close(code, null);
        }
    }
}
