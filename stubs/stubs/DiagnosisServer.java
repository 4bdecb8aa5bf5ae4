// STAND-IN for the diagnosis server (which cannot be had here); see the class comment and README.md.
package stubs;

import com.google.flatbuffers.FlatBufferBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.SubGraph;
import org.tensorflow.lite.schema.Tensor;
import org.tensorflow.lite.schema.TensorType;

import app.settings.SettingsKeys;

/**
 * STAND-IN for the diagnosis server, which can't be had here. A small server on the JDK's own
 * HttpServer that the check screens reach only through the Intent's server address. It serves the
 * settings from stubs/settings.json, tokens for the one client it was started with, the models as
 * small valid .tflite files encrypted with the model key it was started with (as
 * util.ModelFileLoader decrypts them), and a diagnosis worked out from the photos it receives.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.DiagnosisServer -Dexec.classpathScope=test
 *        -Dexec.args="PORT CLIENT_KEY_ID CLIENT_KEY_SECRET MODEL_KEY"
 */
public final class DiagnosisServer {
    // A photo smaller than this on either side is too small to read.
    static final int MIN_PHOTO_SIDE = 64;

    public final String url;
    // What the settings request answers; a run may change it (a new model version, say).
    public volatile String settings;
    // The paths of the models fetched, in order.
    public final List<String> downloads = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final String clientKeyId;
    private final String clientKeySecret;
    private final String modelKey;
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final List<byte[]> photos = new CopyOnWriteArrayList<>();

    public DiagnosisServer(int port, String clientKeyId, String clientKeySecret, String modelKey) throws IOException {
        this.clientKeyId = clientKeyId;
        this.clientKeySecret = clientKeySecret;
        this.modelKey = modelKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        settings = Files.readString(Path.of("stubs/settings.json")).replace("{server}", url);
        route("/sdk/v1/settings", exchange -> send(exchange, 200, settings));
        route("/sdk/v1/token", this::token);
        route("/sdk/v1/diagnosis", this::diagnosis);
        route("/sdk/v1/photos/", exchange -> send(exchange, 200,
                photos.get(Integer.parseInt(exchange.getRequestURI().getPath().substring(15)))));
        route("/models", this::model);
        server.start();
    }

    private interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void route(String path, Route route) {
        server.createContext(path, exchange -> {
            try {
                route.handle(exchange);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        DiagnosisServer server = new DiagnosisServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Diagnosis server stand-in at " + server.url);
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws Exception {
        List<String[]> form = form(exchange);
        if (!clientKeyId.equals(value(form, "clientKeyId")) || !clientKeySecret.equals(value(form, "clientKeySecret"))
                || value(form, "clientToken").isEmpty()) {
            send(exchange, 401, "{\"error\":\"unknown client\"}");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        send(exchange, 200, new JSONObject()
                .put("accessToken", accessToken)
                .put("refreshToken", UUID.randomUUID().toString())
                .put("accessTokenExpirationTime", System.currentTimeMillis() + 3600_000L).toString());
    }

    // Each photo too small to read gets a "no diagnosis" row (type, code, title html, texts and
    // image URLs, as the result pages read it); each other photo a result naming what was received.
    private void diagnosis(HttpExchange exchange) throws Exception {
        List<String[]> form = form(exchange);
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Bearer ") || !accessTokens.contains(authorization.substring(7))) {
            send(exchange, 401, "{\"error\":\"invalid token\"}");
            return;
        }
        JSONArray results = new JSONArray();
        JSONArray noDiagnosis = new JSONArray();
        String type = "";
        for (String[] field : form) {
            if (field[0].equals("type")) {
                type = field[1];
            } else if (field[0].equals("image")) {
                byte[] png = Base64.getDecoder().decode(field[1]);
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
                photos.add(png);
                String photoUrl = url + "/sdk/v1/photos/" + (photos.size() - 1);
                if (image == null || image.getWidth() < MIN_PHOTO_SIDE || image.getHeight() < MIN_PHOTO_SIDE) {
                    noDiagnosis.put(new JSONArray().put(type).put("SMALL")
                            .put("<b>" + type + "</b> 사진은 진단할 수 없어요")
                            .put("사진이 너무 작아요").put(photoUrl)
                            .put("이렇게 가까이 찍어 주세요").put(photoUrl));
                } else {
                    results.put(new JSONObject().put("type", type).put("width", image.getWidth())
                            .put("height", image.getHeight()).put("bytes", png.length));
                }
            }
        }
        send(exchange, 200, new JSONObject().put("petType", value(form, "petType"))
                .put("diagnosis", results).put("noDiagnosis", noDiagnosis).toString());
    }

    private void model(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        downloads.add(path);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(modelKey.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(new String(SettingsKeys.keyChars).getBytes(StandardCharsets.UTF_8)));
        send(exchange, 200, cipher.doFinal(tflite(path.substring(path.lastIndexOf('/') + 1))));
    }

    // A valid .tflite model: one UINT8 [1,320,320,3] tensor as input and output, named in its description.
    static byte[] tflite(String name) {
        FlatBufferBuilder builder = new FlatBufferBuilder();
        int buffer = org.tensorflow.lite.schema.Buffer.createBuffer(builder, 0);
        int tensor = Tensor.createTensor(builder, Tensor.createShapeVector(builder, new int[] {1, 320, 320, 3}),
                TensorType.UINT8, 0, builder.createString("image"), 0, false, 0, 0, false, 0);
        int io = SubGraph.createInputsVector(builder, new int[] {0});
        int subGraph = SubGraph.createSubGraph(builder, SubGraph.createTensorsVector(builder, new int[] {tensor}),
                io, io, 0, builder.createString(name));
        int model = Model.createModel(builder, 3, 0, Model.createSubgraphsVector(builder, new int[] {subGraph}),
                builder.createString(name), Model.createBuffersVector(builder, new int[] {buffer}), 0, 0, 0);
        Model.finishModelBuffer(builder, model);
        return builder.sizedByteArray();
    }

    private static List<String[]> form(HttpExchange exchange) throws IOException {
        List<String[]> fields = new ArrayList<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            fields.add(new String[] {URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length < 2 ? "" : URLDecoder.decode(field[1], StandardCharsets.UTF_8)});
        }
        return fields;
    }

    private static String value(List<String[]> form, String name) {
        for (String[] field : form) {
            if (field[0].equals(name)) return field[1];
        }
        return "";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
