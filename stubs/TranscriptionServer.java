/*
 * Stand-in for the transcription server: HTTP on loopback. Every request needs the expected
 * X-WordSave-Secret header (else HTTP 401). POST /api/transcribe takes a multipart "file" WAV,
 * hands it to Debian's pocketsphinx (pocketsphinx_continuous) and answers {"text": ...}.
 * POST /api/format takes {"text": ..., "mode": "punctuate"} and answers {"formatted": ...}: the
 * text with a capital at the start of each sentence and a full stop at the end.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class TranscriptionServer implements AutoCloseable {

    private interface Endpoint {
        JSONObject answer(byte[] body, String contentType) throws Exception;
    }

    private final HttpServer server;
    private final String secret;

    /** The last WAV uploaded to /api/transcribe. */
    public volatile byte[] lastWav;

    public TranscriptionServer(String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/transcribe", ex -> serve(ex, this::transcribe));
        server.createContext("/api/format", ex -> serve(ex, this::format));
        server.start();
    }

    /** The address to set as the app's server. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange ex, Endpoint endpoint) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            if (!secret.equals(ex.getRequestHeaders().getFirst("X-WordSave-Secret"))) {
                code = 401;
                answer = new JSONObject().put("error", "wrong secret");
            } else {
                answer = endpoint.answer(ex.getRequestBody().readAllBytes(),
                        ex.getRequestHeaders().getFirst("Content-Type"));
            }
        } catch (Exception e) {
            code = e instanceof IllegalArgumentException ? 400 : 500;
            answer = new JSONObject();
            try {
                answer.put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) { }
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject transcribe(byte[] body, String contentType) throws Exception {
        byte[] wav = null;
        try (MultipartReader reader = new MultipartReader(ResponseBody.create(body, MediaType.get(contentType)))) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                if (disposition != null && disposition.contains("name=\"file\"")) wav = part.body().readByteArray();
                part.close();
            }
        }
        if (wav == null) throw new IllegalArgumentException("no file part");
        lastWav = wav;

        File f = File.createTempFile("upload", ".wav");
        try {
            Files.write(f.toPath(), wav);
            Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", f.getPath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("pocketsphinx failed");
            return new JSONObject().put("text", text.trim().replaceAll("\\s+", " "));
        } finally {
            f.delete();
        }
    }

    private JSONObject format(byte[] body, String contentType) throws Exception {
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (!"punctuate".equals(request.optString("mode"))) throw new IllegalArgumentException("unknown mode");
        StringBuilder out = new StringBuilder();
        boolean sentenceStart = true;
        for (char c : request.getString("text").trim().toCharArray()) {
            if (sentenceStart && Character.isLetterOrDigit(c)) {
                c = Character.toUpperCase(c);
                sentenceStart = false;
            } else if (c == '.' || c == '!' || c == '?') {
                sentenceStart = true;
            }
            out.append(c);
        }
        if (out.length() > 0 && ".!?".indexOf(out.charAt(out.length() - 1)) < 0) out.append('.');
        return new JSONObject().put("formatted", out.toString());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
