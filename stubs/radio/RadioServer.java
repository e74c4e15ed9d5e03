/*
 * STAND-IN: the radio server the app talks to can't be had here, so this small working server
 * takes its place on this machine. It is not part of the app.
 *
 * It serves a live stream (/stream), the stream's status page (/7.html:
 * current,status,peak,max,unique,bitrate,song title), an M3U of the files it serves
 * (/playlist.m3u) and those files (/files/<name>). The counts come from its real stream
 * connections; port, files, song title, bitrate and max listeners from its settings
 * (stubs/radio/radio.properties).
 *
 * The shipped files (stubs/radio/files/tone-440.wav, tone-660.wav) are 0.5 s sine tones, 8 kHz
 * 8-bit mono PCM, generated here; the stream loops tone-440.wav's samples at their byte rate.
 *
 * Run alone:  java stubs/radio/RadioServer.java [settings.properties] [key=value ...]
 * In tests:   RadioServer server = RadioServer.start(8765); ... server.stop();
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Serves a looping audio stream, a status line, an M3U playlist of its audio files and ranged file
 * downloads over a hand-written HTTP/1.1 handler, one request per connection. start() binds the
 * port and runs a daemon accept thread, which hands each socket to its own daemon thread in
 * serve(); serve() reads the request line and headers and dispatches by path. stop() closes the
 * port and every socket tracked in openSockets, then waits up to two seconds for the accept
 * thread. The listeners map, guarded by its own lock, is filled and emptied by serveStream() and
 * read by statusLine() for the current, peak and unique counts. Settings are fixed at
 * construction, except songTitle and streaming, which are volatile and may change while streams
 * are running.
 */
public final class RadioServer
{
    /** Settings file used when none is named; relative to the working folder (the project). */
    public static final String DEFAULT_SETTINGS = "stubs/radio/radio.properties";

    private static final String[] AUDIO_EXTENSIONS =
            {".mp3", ".wav", ".ogg", ".m4a", ".aac", ".flac"};

    private final String host;
    private final int requestedPort;
    private final Path filesDir;
    private final String streamFile;
    private final int bitrate;
    private final int maxListeners;
    private volatile String songTitle;
    private volatile boolean streaming = true;

    private volatile boolean running;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final Set<Socket> openSockets = new HashSet<Socket>();

    // stream connection -> client address
    private final Map<Socket, String> listeners = new LinkedHashMap<Socket, String>();
    private int peakListeners;

    public RadioServer(Properties settings)
    {
        host = settings.getProperty("host", "localhost").trim();
        requestedPort = Integer.parseInt(settings.getProperty("port", "8765").trim());
        filesDir = Paths.get(settings.getProperty("files.dir", "stubs/radio/files").trim())
                .toAbsolutePath().normalize();
        streamFile = settings.getProperty("stream.file", "").trim();
        songTitle = settings.getProperty("song.title", "");
        bitrate = Integer.parseInt(settings.getProperty("bitrate", "64").trim());
        maxListeners = Integer.parseInt(settings.getProperty("max.listeners", "32").trim());
    }

    /** Starts a server with the default settings on the given port (0: any free port). */
    public static RadioServer start(int port) throws IOException
    {
        Properties settings = defaultSettings();
        settings.setProperty("port", String.valueOf(port));
        return new RadioServer(settings).start();
    }

    /** The default settings file if there is one, else the built-in defaults. */
    public static Properties defaultSettings() throws IOException
    {
        Path file = Paths.get(DEFAULT_SETTINGS);
        return Files.isRegularFile(file) ? loadSettings(file) : new Properties();
    }

    /** Reads a settings file; a relative files.dir is taken from the file's folder. */
    public static Properties loadSettings(Path file) throws IOException
    {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8))
        {
            settings.load(reader);
        }
        String dir = settings.getProperty("files.dir");
        if (dir != null)
        {
            Path folder = file.toAbsolutePath().getParent();
            settings.setProperty("files.dir", folder.resolve(dir.trim()).toString());
        }
        return settings;
    }

    public synchronized RadioServer start() throws IOException
    {
        if (running)
            return this;
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(host), requestedPort), 50);
        serverSocket = socket;
        running = true;
        acceptThread = new Thread(this::acceptLoop, "RadioServer-accept-" + socket.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    /** Closes the port and every open connection; returns once the port is free. */
    public void stop()
    {
        Thread thread;
        synchronized (this)
        {
            if (!running)
                return;
            running = false;
            closeQuietly(serverSocket);
            thread = acceptThread;
        }
        synchronized (openSockets)
        {
            for (Socket s : openSockets)
                closeQuietly(s);
            openSockets.clear();
        }
        try
        {
            thread.join(2000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public int port()
    {
        ServerSocket socket = serverSocket;
        return socket != null ? socket.getLocalPort() : requestedPort;
    }

    /** Absolute URL of a path on this server, e.g. url("/stream"). */
    public String url(String path)
    {
        return "http://" + host + ":" + port() + path;
    }

    /** The song title the status page shows, as a source would update it. */
    public void setSongTitle(String title)
    {
        songTitle = title;
    }

    /**
     * Source on or off. Off: the status page shows status 0, /stream answers 503 and open streams
     * end.
     */
    public void setStreaming(boolean on)
    {
        streaming = on;
    }

    public int currentListeners()
    {
        synchronized (listeners)
        {
            return listeners.size();
        }
    }

    /** The status page body: current,status,peak,max,unique,bitrate,song title. */
    public String statusLine()
    {
        int current;
        int peak;
        int unique;
        synchronized (listeners)
        {
            current = listeners.size();
            peak = peakListeners;
            unique = new HashSet<String>(listeners.values()).size();
        }
        int status = (running && streaming && streamSource() != null) ? 1 : 0;
        return current + "," + status + "," + peak + "," + maxListeners + "," + unique + ","
                + bitrate + "," + songTitle;
    }

    private void acceptLoop()
    {
        while (running)
        {
            final Socket client;
            try
            {
                client = serverSocket.accept();
            }
            catch (IOException e)
            {
                break;      // closed by stop()
            }
            synchronized (openSockets)
            {
                if (!running)
                {
                    closeQuietly(client);
                    break;
                }
                openSockets.add(client);
            }
            Thread worker = new Thread(() -> serve(client), "RadioServer-client");
            worker.setDaemon(true);
            worker.start();
        }
    }

    // One request per connection; the response ends with the connection.
    private void serve(Socket client)
    {
        try
        {
            client.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null)
                return;
            Map<String, String> headers = new LinkedHashMap<String, String>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty())
            {
                int colon = line.indexOf(':');
                if (colon > 0)
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
            }
            client.setSoTimeout(0);
            OutputStream out = client.getOutputStream();

            String[] parts = requestLine.split(" ");
            if (parts.length < 2)
            {
                sendText(out, 400, "Bad Request", "text/plain", "Bad request\n", true);
                return;
            }
            String method = parts[0];
            boolean head = "HEAD".equals(method);
            if (!head && !"GET".equals(method))
            {
                sendText(out, 405, "Method Not Allowed", "text/plain", "GET or HEAD only\n", true);
                return;
            }
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0)
                path = path.substring(0, query);

            if ("/stream".equals(path))
                serveStream(client, out, head);
            else if ("/7.html".equals(path))
                sendText(out, 200, "OK", "text/html",
                        "<html><body>" + statusLine() + "</body></html>", !head);
            else if ("/playlist.m3u".equals(path))
                sendText(out, 200, "OK", "audio/x-mpegurl", playlist(headers.get("host")), !head);
            else if (path.startsWith("/files/"))
                serveFile(out, URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8),
                        headers.get("range"), head);
            else
                sendText(out, 404, "Not Found", "text/plain", "Not found: " + path + "\n", !head);
            out.flush();
        }
        catch (IOException e)
        {
            // client went away or server stopped
        }
        finally
        {
            synchronized (openSockets)
            {
                openSockets.remove(client);
            }
            closeQuietly(client);
        }
    }

    private void serveStream(Socket client, OutputStream out, boolean head) throws IOException
    {
        // The stream is always a file from the files folder, replayed in a loop and paced by the
        // clock, not audio relayed from a connected source as a broadcast server does. The request
        // headers are not consulted here, so an Icy-MetaData request is ignored: no metadata is
        // interleaved in the stream, and the song title reaches clients only through the status
        // page.
        Path source = streaming ? streamSource() : null;
        if (source == null)
        {
            sendText(out, 503, "Service Unavailable", "text/plain", "No stream source\n", !head);
            return;
        }
        byte[] bytes = Files.readAllBytes(source);
        byte[] header = new byte[0];
        byte[] loop = bytes;
        long bytesPerSecond = bitrate * 1000L / 8;
        String name = source.getFileName().toString();
        if (name.toLowerCase(Locale.ROOT).endsWith(".wav"))
        {
            // A WAV header that never ends, then the PCM data looped at its own byte rate.
            int[] wav = parseWav(bytes);
            if (wav != null)
            {
                header = Arrays.copyOf(bytes, wav[1]);
                putInt(header, 4, 0xFFFFFFFF);
                putInt(header, wav[1] - 4, 0xFFFFFFFF);
                loop = Arrays.copyOfRange(bytes, wav[1], wav[1] + wav[2]);
                bytesPerSecond = wav[0];
            }
        }
        if (loop.length == 0 || bytesPerSecond <= 0)
        {
            sendText(out, 503, "Service Unavailable", "text/plain", "Empty stream source\n", !head);
            return;
        }

        String address = client.getInetAddress().getHostAddress();
        synchronized (listeners)
        {
            if (listeners.size() >= maxListeners)
            {
                sendText(out, 503, "Service Unavailable", "text/plain", "Server full\n", !head);
                return;
            }
            if (!head)
            {
                listeners.put(client, address);
                peakListeners = Math.max(peakListeners, listeners.size());
            }
        }
        try
        {
            String response = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: " + contentType(name) + "\r\n"
                    + "Cache-Control: no-cache\r\n"
                    + "icy-br: " + bitrate + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(response.getBytes(StandardCharsets.ISO_8859_1));
            if (head)
                return;
            out.write(header);
            // One second at once so a player can start, then paced at the byte rate.
            long start = System.nanoTime();
            long sent = 0;
            int offset = 0;
            while (running && streaming)
            {
                long elapsedMs = (System.nanoTime() - start) / 1000000L;
                long due = bytesPerSecond + bytesPerSecond * elapsedMs / 1000 - sent;
                while (due > 0)
                {
                    int n = (int) Math.min(due, loop.length - offset);
                    out.write(loop, offset, n);
                    offset = (offset + n) % loop.length;
                    sent += n;
                    due -= n;
                }
                out.flush();
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
        finally
        {
            synchronized (listeners)
            {
                listeners.remove(client);
            }
        }
    }

    private void serveFile(OutputStream out, String name, String range, boolean head)
            throws IOException
    {
        Path file = filesDir.resolve(name).normalize();
        if (name.isEmpty() || !filesDir.equals(file.getParent()) || !Files.isRegularFile(file))
        {
            sendText(out, 404, "Not Found", "text/plain", "No such file: " + name + "\n", !head);
            return;
        }
        long length = Files.size(file);
        long first = 0;
        long last = length - 1;
        String status = "200 OK";
        if (range != null && range.startsWith("bytes="))
        {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try
            {
                if (dash < 0 || spec.indexOf(',') >= 0)
                    throw new NumberFormatException(spec);
                String from = spec.substring(0, dash).trim();
                String to = spec.substring(dash + 1).trim();
                if (from.isEmpty())
                {
                    first = Math.max(0, length - Long.parseLong(to));
                }
                else
                {
                    first = Long.parseLong(from);
                    if (!to.isEmpty())
                        last = Math.min(last, Long.parseLong(to));
                }
            }
            catch (NumberFormatException e)
            {
                first = length;     // unreadable range: answered as unsatisfiable
            }
            if (first >= length || first > last)
            {
                String response = "HTTP/1.1 416 Range Not Satisfiable\r\n"
                        + "Content-Range: bytes */" + length + "\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n";
                out.write(response.getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            status = "206 Partial Content";
        }
        long count = last - first + 1;
        StringBuilder response = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
                .append("Content-Type: ").append(contentType(name)).append("\r\n")
                .append("Content-Length: ").append(count).append("\r\n")
                .append("Accept-Ranges: bytes\r\n");
        if (status.startsWith("206"))
            response.append("Content-Range: bytes ").append(first).append('-').append(last)
                    .append('/').append(length).append("\r\n");
        response.append("Connection: close\r\n\r\n");
        out.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (head)
            return;
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r"))
        {
            raf.seek(first);
            byte[] buffer = new byte[8192];
            while (count > 0)
            {
                int n = raf.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0)
                    break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    // Every audio file of the folder, as absolute URLs on the host the client asked for.
    private String playlist(String hostHeader)
    {
        String base = "http://" + (hostHeader != null && !hostHeader.isEmpty()
                ? hostHeader : host + ":" + port());
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String name : audioFiles())
        {
            String title = name.substring(0, name.lastIndexOf('.'));
            m3u.append("#EXTINF:-1,").append(title).append('\n')
                    .append(base).append("/files/")
                    .append(URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"))
                    .append('\n');
        }
        return m3u.toString();
    }

    private List<String> audioFiles()
    {
        List<String> names = new ArrayList<String>();
        File[] files = filesDir.toFile().listFiles();
        if (files == null)
            return names;
        for (File f : files)
            if (f.isFile() && isAudio(f.getName()))
                names.add(f.getName());
        names.sort(null);
        return names;
    }

    // The stream.file setting, or else the first audio file; null when there is none.
    private Path streamSource()
    {
        if (!streamFile.isEmpty())
        {
            Path file = filesDir.resolve(streamFile);
            return Files.isRegularFile(file) ? file : null;
        }
        List<String> names = audioFiles();
        return names.isEmpty() ? null : filesDir.resolve(names.get(0));
    }

    // {byte rate, offset of the data, data length} of a PCM WAV, or null.
    private static int[] parseWav(byte[] b)
    {
        if (b.length < 12 || !"RIFF".equals(new String(b, 0, 4, StandardCharsets.ISO_8859_1))
                || !"WAVE".equals(new String(b, 8, 4, StandardCharsets.ISO_8859_1)))
            return null;
        int byteRate = -1;
        int pos = 12;
        while (pos + 8 <= b.length)
        {
            String id = new String(b, pos, 4, StandardCharsets.ISO_8859_1);
            int size = getInt(b, pos + 4);
            if ("fmt ".equals(id) && pos + 20 <= b.length)
                byteRate = getInt(b, pos + 16);
            else if ("data".equals(id) && byteRate > 0)
                return new int[]{byteRate, pos + 8, Math.min(size, b.length - pos - 8)};
            if (size < 0)
                return null;
            pos += 8 + size + (size & 1);
        }
        return null;
    }

    private static int getInt(byte[] b, int at)
    {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16
                | (b[at + 3] & 0xFF) << 24;
    }

    private static void putInt(byte[] b, int at, int value)
    {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (value >>> (8 * i));
    }

    private static boolean isAudio(String name)
    {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : AUDIO_EXTENSIONS)
            if (lower.endsWith(ext))
                return true;
        return false;
    }

    static String contentType(String name)
    {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3"))
            return "audio/mpeg";
        if (lower.endsWith(".wav"))
            return "audio/wav";
        if (lower.endsWith(".ogg"))
            return "audio/ogg";
        if (lower.endsWith(".m4a"))
            return "audio/mp4";
        if (lower.endsWith(".aac"))
            return "audio/aac";
        if (lower.endsWith(".flac"))
            return "audio/flac";
        if (lower.endsWith(".m3u"))
            return "audio/x-mpegurl";
        return "application/octet-stream";
    }

    private static void sendText(OutputStream out, int code, String reason, String type,
            String body, boolean withBody) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String response = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: " + type + "; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(response.getBytes(StandardCharsets.ISO_8859_1));
        if (withBody)
            out.write(bytes);
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
        {
            if (line.size() > 8192)
                throw new IOException("header line too long");
            line.write(c);
        }
        if (c == -1 && line.size() == 0)
            return null;
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static void closeQuietly(java.io.Closeable c)
    {
        try
        {
            if (c != null)
                c.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }

    /** java stubs/radio/RadioServer.java [settings.properties] [key=value ...] */
    public static void main(String[] args) throws Exception
    {
        Properties settings = null;
        Properties overrides = new Properties();
        for (String arg : args)
        {
            int eq = arg.indexOf('=');
            if (eq > 0)
                overrides.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            else if (settings == null)
                settings = loadSettings(Paths.get(arg));
            else
                throw new IllegalArgumentException("one settings file only: " + arg);
        }
        if (settings == null)
            settings = defaultSettings();
        settings.putAll(overrides);

        final RadioServer server = new RadioServer(settings).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Radio server stand-in at " + server.url("/") + " serving "
                + server.filesDir + " (stream: " + server.streamSource() + ")");
        System.out.println("  " + server.url("/stream") + "  " + server.url("/7.html") + "  "
                + server.url("/playlist.m3u") + "  " + server.url("/files/<name>"));
        server.acceptThread.join();
    }
}
