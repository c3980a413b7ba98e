/*
 * Stand-in for the app's SignalR server (hub notificationMsgHub at http://signalr-host.example/),
 * which the app can't reach from here, and for the connection test's sample image
 * (http://demo-host.example/images/sample-240.jpg). It speaks the long-polling protocol written
 * at the top of com.bralabex.signala.hubs.HubConnection and does the work the app expects of it:
 * a job for each upload, acks for the uploaded Speex batches, the audio of each job decoded with
 * the served Speex decoder and served as mp3files/<job>.mp3 and oggfiles/<job>.ogg, saved
 * recordings with their play and delete links, playback info for a play link, and the install
 * and ringtone download counts. Morphing a voice is not rebuilt: the served audio is the
 * voice as it was received.
 *
 * Start: java -Djdk.net.hosts.file=stubs/hosts -cp <class path> hubserver.HubServer [port]
 * (port 80 by default, on 127.0.0.1; stubs/hosts points the app's host names there).
 */
package hubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

public class HubServer {
    /** The app's JobStatus ordinals. */
    static final int MORPHING = 2, COMPLETE = 3, ERROR = 4, SAVE = 5;
    /** What the app encodes: Speex ultra-wideband, 32 kHz mono, ten 56-byte frames a batch. */
    static final int SPEEX_MODE = 2, SAMPLE_RATE = 32000, FRAME_BYTES = 56, QUALITY = 6;
    static final String BASE_URL = "http://signalr-host.example/";
    static final long POLL_MS = 15000;

    private final HttpServer mHttp;
    private final File mFiles;
    private final byte[] mSampleImage;
    private final Map<String, Connection> mConnections = new HashMap<String, Connection>();
    private final Map<Integer, Job> mJobs = new HashMap<Integer, Job>();
    private final Map<Integer, Integer> mDownloads = new HashMap<Integer, Integer>();
    /** The job each connection is uploading. */
    private final Map<String, Integer> mUploads = new HashMap<String, Integer>();
    private int mNextJob = 1000;
    private int mInstalls;

    private static class Connection {
        final List<String> messages = new ArrayList<String>();
        boolean aborted;
    }

    private static class Job {
        final int id;
        final int voice;
        final ByteArrayOutputStream speex = new ByteArrayOutputStream();
        String title, author, notes, playLink, deleteLink;
        boolean showIcon;
        double latitude, longitude;
        Date date;
        int hits;

        Job(int id, int voice) {
            this.id = id;
            this.voice = voice;
        }
    }

    public HubServer(int port) throws IOException {
        mFiles = Files.createTempDirectory("hubserver").toFile();
        mSampleImage = sampleImage();
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (Throwable e) {
                    e.printStackTrace();
                    reply(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                }
            }
        });
        mHttp.start();
    }

    public static void main(String[] args) throws IOException {
        new HubServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("hub server listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "80"));
    }

    public synchronized int getInstallCount() {
        return mInstalls;
    }

    public synchronized int getDownloadCount(int recordId) {
        Integer n = mDownloads.get(recordId);
        return n == null ? 0 : n;
    }

    /** Whether a saved recording has this play link (as the app stores it, or its server part). */
    public synchronized boolean hasRecording(String playLink) {
        return findByLink(playLink, false) != null;
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/signalr/negotiate")) {
            String id = UUID.randomUUID().toString();
            synchronized (this) {
                mConnections.put(id, new Connection());
            }
            replyJson(ex, new JSONObject().put("ConnectionId", id).toString());
        } else if (path.equals("/signalr/poll")) {
            if (connection(query.get("connectionId")) == null) {
                reply(ex, 404, "text/plain", "Unknown connection".getBytes("UTF-8"));
                return;
            }
            replyJson(ex, poll(query.get("connectionId"), Long.parseLong(query.get("messageId"))));
        } else if (path.equals("/signalr/send")) {
            JSONObject msg = new JSONObject(new String(readAll(ex.getRequestBody()), "UTF-8"));
            JSONObject answer = new JSONObject().put("I", msg.opt("I"));
            try {
                answer.put("R", invoke(query.get("connectionId"), msg.getString("M"), msg.getJSONArray("A")));
            } catch (Exception e) {
                answer.put("E", String.valueOf(e.getMessage()));
            }
            replyJson(ex, answer.toString());
        } else if (path.equals("/signalr/abort")) {
            Connection c;
            synchronized (this) {
                c = mConnections.remove(query.get("connectionId"));
                if (c != null) {
                    c.aborted = true;
                    notifyAll();
                }
            }
            replyJson(ex, "{}");
        } else if (path.equals("/images/sample-240.jpg")) {
            reply(ex, 200, "image/jpeg", mSampleImage);
        } else if (path.startsWith("/mp3files/") || path.startsWith("/oggfiles/")) {
            File f = new File(mFiles, path.substring(path.lastIndexOf('/') + 1));
            if (f.isFile()) {
                reply(ex, 200, path.endsWith(".mp3") ? "audio/mpeg" : "audio/ogg", Files.readAllBytes(f.toPath()));
            } else {
                reply(ex, 404, "text/plain", new byte[0]);
            }
        } else {
            reply(ex, 404, "text/plain", new byte[0]);
        }
    }

    private synchronized Connection connection(String id) {
        return mConnections.get(id);
    }

    private synchronized String poll(String connectionId, long from) throws InterruptedException {
        Connection c = mConnections.get(connectionId);
        long end = System.currentTimeMillis() + POLL_MS;
        while (c != null && !c.aborted && c.messages.size() <= from && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        StringBuilder sb = new StringBuilder("{\"C\":");
        List<String> msgs = c == null ? new ArrayList<String>() : c.messages;
        sb.append(Math.max(from, msgs.size())).append(",\"M\":[");
        for (int i = (int) from; i < msgs.size(); i++) {
            sb.append(i > from ? "," : "").append(msgs.get(i));
        }
        return sb.append("]}").toString();
    }

    /** Queues a hub event for a connection, arguments written so that doubles keep their point. */
    private synchronized void send(String connectionId, String event, Object... args) {
        Connection c = mConnections.get(connectionId);
        if (c == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("{\"H\":\"notificationMsgHub\",\"M\":").append(JSONObject.quote(event)).append(",\"A\":[");
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            sb.append(i > 0 ? "," : "").append(a instanceof String ? JSONObject.quote((String) a) : String.valueOf(a));
        }
        c.messages.add(sb.append("]}").toString());
        notifyAll();
    }

    private String invoke(String caller, String method, JSONArray a) throws Exception {
        if (method.equals("StartUploadWithFileReq")) {
            Job job;
            synchronized (this) {
                job = new Job(mNextJob++, Integer.parseInt(a.getString(5)));
                mJobs.put(job.id, job);
            }
            jobOf(caller, job.id);
            send(caller, "readyForUploadData");
        } else if (method.equals("UploadData")) {
            byte[] batch = Base64.getMimeDecoder().decode(a.getString(2));
            Job job = jobOf(caller, null);
            synchronized (job) {
                job.speex.write(batch);
            }
            send(caller, "readyForUploadData");
        } else if (method.equals("StopUpload")) {
            finishUpload(caller, jobOf(caller, null));
        } else if (method.equals("SaveRecording")) {
            int jobId = Integer.parseInt(a.getString(1));
            Job job;
            synchronized (this) {
                job = mJobs.get(jobId);
                if (job == null || !new File(mFiles, job.id + ".mp3").isFile()) {
                    send(caller, "updateJobStatus", ERROR, jobId, "Unknown job");
                    return "false";
                }
                job.title = a.getString(2);
                job.author = a.getString(3);
                job.notes = a.getString(4);
                job.latitude = Double.parseDouble(a.getString(6));
                job.longitude = Double.parseDouble(a.getString(7));
                job.showIcon = Boolean.parseBoolean(a.getString(8));
                job.playLink = "?id=" + job.id;
                job.deleteLink = "?key=" + UUID.randomUUID().toString().replace("-", "");
                job.date = new Date();
            }
            send(caller, "updateJobStatus", SAVE, job.id, job.playLink + "|" + job.deleteLink);
        } else if (method.equals("DeleteRecording")) {
            boolean deleted;
            synchronized (this) {
                Job job = findByLink(a.getString(1), true);
                deleted = job != null;
                if (deleted) {
                    mJobs.remove(job.id);
                    new File(mFiles, job.id + ".mp3").delete();
                    new File(mFiles, job.id + ".ogg").delete();
                }
            }
            send(caller, "deleteRecordingStatus", deleted);
        } else if (method.equals("GetRecording")) {
            String url = a.getString(1);
            Job job;
            synchronized (this) {
                job = findByLink(url, false);
                if (job != null) {
                    job.hits++;
                }
            }
            if (job == null) {
                send(caller, "playbackInfoStatus", url);
            } else {
                String date = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).format(job.date);
                send(caller, "playbackInfoStatus", url, job.id, job.title, job.author, job.notes, date, job.voice,
                        job.showIcon, job.latitude, job.longitude, job.hits, liveUrl(job));
            }
        } else if (method.equals("IncrementRingtoneDownloadCount")) {
            synchronized (this) {
                int id = Integer.parseInt(a.getString(1));
                mDownloads.put(id, getDownloadCount(id) + 1);
            }
        } else if (method.equals("IncrementAppInstallCount")) {
            synchronized (this) {
                mInstalls++;
            }
        } else {
            throw new IllegalArgumentException("No hub method " + method);
        }
        return "true";
    }

    /** The job a connection is uploading; a new id makes it that connection's job. */
    private synchronized Job jobOf(String caller, Integer newJob) {
        if (newJob != null) {
            mUploads.put(caller, newJob);
        }
        Integer id = mUploads.get(caller);
        Job job = id == null ? null : mJobs.get(id);
        if (job == null) {
            throw new IllegalStateException("No upload started on this connection");
        }
        return job;
    }

    private Job findByLink(String link, boolean delete) {
        for (Job job : mJobs.values()) {
            String own = delete ? job.deleteLink : job.playLink;
            if (link != null && own != null && link.endsWith(own)) {
                return job;
            }
        }
        return null;
    }

    private static String liveUrl(Job job) {
        return BASE_URL + "%%TYPE%%" + job.id;
    }

    /** Decodes what was uploaded and writes the job's mp3 and ogg, telling the app as it goes. */
    private void finishUpload(String caller, Job job) throws Exception {
        byte[] speex;
        synchronized (job) {
            speex = job.speex.toByteArray();
        }
        if (speex.length < FRAME_BYTES) {
            send(caller, "updateJobStatus", ERROR, job.id, "No audio was received");
            return;
        }
        SpeexDecoder decoder = new SpeexDecoder();
        decoder.init(SPEEX_MODE, SAMPLE_RATE, 1, true);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] frame = new byte[decoder.getProcessedDataByteSize() * 2 + 4096];
        int frames = speex.length / FRAME_BYTES;
        for (int i = 0; i < frames; i++) {
            decoder.processData(speex, i * FRAME_BYTES, FRAME_BYTES);
            pcm.write(frame, 0, decoder.getProcessedData(frame, 0));
            if (i == frames / 2) {
                send(caller, "updateJobStatus", MORPHING, job.id, "50");
            }
        }
        byte[] audio = pcm.toByteArray();
        writeMp3(audio, new File(mFiles, job.id + ".mp3"));
        writeOgg(audio, new File(mFiles, job.id + ".ogg"));
        send(caller, "updateJobStatus", MORPHING, job.id, "100");
        send(caller, "updateJobStatus", COMPLETE, job.id, liveUrl(job));
    }

    static void writeMp3(byte[] pcm, File out) throws IOException {
        LameEncoder enc = new LameEncoder(new AudioFormat(SAMPLE_RATE, 16, 1, true, false), 64,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        byte[] buf = new byte[enc.getMP3BufferSize()];
        int chunk = enc.getPCMBufferSize();
        for (int off = 0; off < pcm.length; off += chunk) {
            mp3.write(buf, 0, enc.encodeBuffer(pcm, off, Math.min(chunk, pcm.length - off), buf));
        }
        mp3.write(buf, 0, enc.encodeFinish(buf));
        enc.close();
        Files.write(out.toPath(), mp3.toByteArray());
    }

    static void writeOgg(byte[] pcm, File out) throws IOException {
        SpeexEncoder enc = new SpeexEncoder();
        enc.init(SPEEX_MODE, QUALITY, SAMPLE_RATE, 1);
        OggSpeexWriter writer = new OggSpeexWriter(SPEEX_MODE, SAMPLE_RATE, 1, 1, false);
        writer.open(out);
        writer.writeHeader("Encoded by the hub server stand-in");
        int frameBytes = enc.getFrameSize() * 2;
        byte[] packet = new byte[1024];
        for (int off = 0; off + frameBytes <= pcm.length; off += frameBytes) {
            enc.processData(pcm, off, frameBytes);
            writer.writePacket(packet, 0, enc.getProcessedData(packet, 0));
        }
        writer.close();
    }

    /** A 240 x 240 JPEG of noise, some 30 KB as a photo of that size would be. */
    private static byte[] sampleImage() throws IOException {
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(240);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                img.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        return jpg.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    private static void replyJson(HttpExchange ex, String json) throws IOException {
        reply(ex, 200, "application/json; charset=UTF-8", json.getBytes("UTF-8"));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
