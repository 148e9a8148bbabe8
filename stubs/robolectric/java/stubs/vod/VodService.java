// Stand-in for Aliyun's VOD service (ApsaraVideo VOD), which tests can't reach: an HTTP server on
// 127.0.0.1 that answers the RPC-style OpenAPI calls GetVideoPlayAuth and GetPlayInfo as the service
// does (JSON, read by aliyun-java-sdk-vod's own unmarshallers), checks each call's AccessKeyId and
// signature against the one key it was started with, and serves the media files themselves.
// A vid's media are the files <folder>/<vid>/<Definition>.<format>; an optional
// <folder>/<vid>/video.properties gives its Title, Duration (seconds) and CoverURL.
package stubs.vod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.Okio;

/**
 * Stands in for the VOD service, but it checks less than the real one: PlayAuths never expire, and
 * signed calls are checked only for AccessKeyId and signature.
 */
public class VodService implements Closeable {
    /** Every PlayAuth issued, with the vid it was issued for. */
    public final Map<String, String> playAuths = new ConcurrentHashMap<>();
    /** Bytes of a media file served per 100 ms; 0 serves it at once. */
    public volatile long throttle;

    private final File folder;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final MockWebServer server = new MockWebServer();

    /** Starts the service over the media in folder, accepting calls signed with this key. */
    public VodService(File folder, String accessKeyId, String accessKeySecret) throws IOException {
        this.folder = folder;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (Exception e) {
                    return error(500, "InternalError", e.toString());
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** host:port, as the SDK takes an endpoint. */
    public String endpoint() {
        return "127.0.0.1:" + server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        if (path.size() == 3 && path.get(0).equals("media")) {
            File file = new File(new File(folder, path.get(1)), path.get(2));
            if (!file.isFile()) {
                return new MockResponse().setResponseCode(404);
            }
            Buffer body = new Buffer();
            body.writeAll(Okio.source(file));
            MockResponse response = new MockResponse().setBody(body);
            return throttle > 0 ? response.throttleBody(throttle, 100, TimeUnit.MILLISECONDS) : response;
        }

        String action = url.queryParameter("Action");
        String vid = url.queryParameter("VideoId");
        String playAuth = url.queryParameter("PlayAuth");
        if (playAuth != null) {
            // The player's own way: a PlayAuth issued for that vid stands for a signed call
            if (!"GetPlayInfo".equals(action) || vid == null || !vid.equals(playAuths.get(playAuth))) {
                return error(403, "Forbidden.IllegalPlayAuth", "The PlayAuth is not valid for this video.");
            }
        } else if (!accessKeyId.equals(url.queryParameter("AccessKeyId"))) {
            return error(404, "InvalidAccessKeyId.NotFound", "Specified access key is not found.");
        } else if (!signature(request.getMethod(), url).equals(url.queryParameter("Signature"))) {
            return error(400, "SignatureDoesNotMatch", "Specified signature is not matched with our calculation.");
        }

        File[] files = vid == null ? null : new File(folder, vid).listFiles();
        if (files != null) {
            files = Arrays.stream(files).filter(f -> !f.getName().equals("video.properties")).toArray(File[]::new);
        }
        if (files == null || files.length == 0) {
            return error(404, "InvalidVideo.NotFound", "The video does not exist.");
        }
        Arrays.sort(files);
        Properties meta = new Properties();
        File metaFile = new File(new File(folder, vid), "video.properties");
        if (metaFile.isFile()) {
            try (InputStream in = new FileInputStream(metaFile)) {
                meta.load(in);
            }
        }
        JSONObject video = new JSONObject()
                .put("VideoId", vid)
                .put("Title", meta.getProperty("Title", vid))
                .put("Duration", meta.getProperty("Duration", "0"))
                .put("CoverURL", meta.getProperty("CoverURL", ""));
        JSONObject json = new JSONObject().put("RequestId", UUID.randomUUID().toString());
        if ("GetVideoPlayAuth".equals(action)) {
            String issued = UUID.randomUUID().toString();
            // Entries are never removed, so a PlayAuth stays valid until close(). The real service
            // gives each PlayAuth a limited lifetime (the AuthInfoTimeout parameter).
            playAuths.put(issued, vid);
            json.put("PlayAuth", issued).put("VideoMeta", video);
        } else if ("GetPlayInfo".equals(action)) {
            JSONArray playInfos = new JSONArray();
            for (File file : files) {
                int dot = file.getName().lastIndexOf('.');
                playInfos.put(new JSONObject()
                        .put("PlayURL", "http://" + endpoint() + "/media/" + vid + "/" + file.getName())
                        .put("Definition", file.getName().substring(0, dot))
                        .put("Format", file.getName().substring(dot + 1))
                        .put("Size", file.length())
                        .put("Duration", video.getString("Duration")));
            }
            json.put("PlayInfoList", new JSONObject().put("PlayInfo", playInfos)).put("VideoBase", video);
        } else {
            return error(404, "InvalidAction.NotFound", "Specified api is not found.");
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString());
    }

    /**
     * Aliyun's RPC signature: HMAC-SHA1, keyed with secret + "&", of
     * method + "&%2F&" + the percent-encoded query (every parameter but Signature, sorted, percent-encoded).
     */
    private String signature(String method, HttpUrl url) throws Exception {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String name : url.queryParameterNames()) {
            if (!name.equals("Signature")) {
                sorted.put(name, url.queryParameter(name));
            }
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : sorted.entrySet()) {
            query.append(query.length() == 0 ? "" : "&")
                    .append(percentEncode(parameter.getKey())).append('=').append(percentEncode(parameter.getValue()));
        }
        String stringToSign = method + "&" + percentEncode("/") + "&" + percentEncode(query.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((accessKeySecret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
    }

    private static String percentEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** A refusal in the service's form: {RequestId, Code, Message}. */
    private static MockResponse error(int status, String code, String message) {
        try {
            JSONObject json = new JSONObject().put("RequestId", UUID.randomUUID().toString())
                    .put("Code", code).put("Message", message);
            return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                    .setBody(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
