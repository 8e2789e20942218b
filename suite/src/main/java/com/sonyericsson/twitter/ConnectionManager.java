/*
 * Sends every request to one HTTP base URL built from the proxy host and port. Each request runs
 * on its own Request thread, and each answer goes first to the optional XmlParser or JsonParser
 * and then to the listener. Public methods only build a Request (path, query or form body, Basic
 * auth) and start it; run does the I/O through fetch and then updates shared state. That state is
 * the current login kept in a record store, a place id that requestLocationId fills and the next
 * post consumes, the pending ids, the open connections, and a generation counter that stop()
 * raises.
 */
package com.sonyericsson.twitter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

/**
 * The one connection to the service. Every request method returns a request id at once and runs
 * on its own thread; the answer goes to the parser given (if any) and then to the listener: the
 * body, "901" (no connection or an I/O error) or "902" (an HTTP status other than 200).
 */
public class ConnectionManager {
    /**
     * Record store with one record, the UTF-encoded user and then password, written by saveLogin
     * and read by hasStoredLogin.
     */
    private static final String STORE = "TwitterLogin";
    /**
     * Separator between multipart parts; part writes it before each part and multipart adds the
     * closing "--" form after the last.
     */
    private static final String BOUNDARY = "----mEbOuNdArY7e3a";
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * Request kinds whose answers make run change shared state; every other request uses kind 0
     * and only passes its answer on.
     */
    private static final int LOGIN = 1, LOCATION = 2;
    private static final String HEX = "0123456789ABCDEF";
    /**
     * Bytes that params leaves unencoded; its first 62 characters also serve as the letters and
     * digits of the base64 alphabet.
     */
    private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~";
    private static int lastId;

    private final StateListener defaultListener;
    private final String base;
    /**
     * Connections that fetch holds open right now, so close() can shut them; fetch removes each
     * one in its finally.
     */
    private final Vector open = new Vector();
    /**
     * Ids of requests whose run has not finished with the answer; added in the Request constructor
     * and removed in run, both under this object's lock.
     */
    private final Vector pending = new Vector();
    /**
     * The current login, which auth() turns into the Authorization value; set by a good login
     * answer or by hasStoredLogin.
     */
    private String user;
    private String password;
    private boolean connected;
    /**
     * Place id from the last requestLocationId answer; takePlace hands it to a single post, reply
     * or upload and clears it.
     */
    private String placeId;
    /**
     * Each Request copies this when it is created; stop() increments it, so run of every older
     * request sees a different value and returns without calling parser or listener.
     */
    private int generation;
    private long bytesReceived;

    /**
     * @param proxyHost host of the service, null when none is set (every request then answers "901")
     * @param proxyPort its port
     */
    public ConnectionManager(StateListener defaultListener, String proxyHost, String proxyPort) {
        this.defaultListener = defaultListener;
        base = proxyHost == null ? null : "http://" + proxyHost + (proxyPort == null ? "" : ":" + proxyPort);
    }

    /** Checks the login; a good one becomes the current login and is stored if remember is set. */
    public int login(String user, String password, boolean remember, StateListener l) {
        // The credentials checked are the ones passed in, not the current login; run copies them
        // to the current login only when the answer is good.
        Request r = new Request(LOGIN, "/account/verify_credentials.xml", base64(user + ":" + password), l, null);
        r.user = user;
        r.password = password;
        r.remember = remember;
        return r.begin();
    }

    /** Checks the stored login (see hasStoredLogin) again with the service. */
    public int loginStored(StateListener l) {
        // Uses the current login that hasStoredLogin loads; remember stays true, so a good answer
        // writes the stored record again.
        return login(user, password, true, l);
    }

    public int requestHomeTimeline(String sinceId, String maxId, int count, int page, StateListener l, XmlParser p) {
        // A negative count or page becomes null through num; like a null sinceId or maxId, params
        // leaves it out of the query.
        return get("/statuses/home_timeline.xml", new String[] {"count", num(count), "page", num(page),
                "since_id", sinceId, "max_id", maxId}, true, l, p);
    }

    public int requestPublicTimeline(StateListener l, XmlParser p) {
        return get("/statuses/public_timeline.xml", new String[0], false, l, p);
    }

    /** Posts near the phone: its network codes (when useCell), range and unit (km or mi). */
    public int requestNearbyTimeline(int range, boolean kilometers, boolean useCell, int count, int page,
            StateListener l, JsonParser p) {
        // With useCell false every cell code is null and left out, so only range, unit, rpp and
        // page are sent.
        return get("/search.json", new String[] {"mcc", cell(useCell, "mcc"), "mnc", cell(useCell, "mnc"),
                "cmcc", cell(useCell, "cmcc"), "cmnc", cell(useCell, "cmnc"), "range", String.valueOf(range),
                "unit", kilometers ? "km" : "mi", "rpp", num(count), "page", num(page)}, true, l, p);
    }

    public int requestUserTimeline(String user, int count, int page, StateListener l, JsonParser p) {
        return get("/search.json", new String[] {"q", "from:" + user, "rpp", num(count), "page", num(page)},
                true, l, p);
    }

    public int requestFavorites(StateListener l, XmlParser p) {
        return get("/favorites.xml", new String[0], true, l, p);
    }

    public int requestDirectMessages(StateListener l, XmlParser p) {
        return get("/direct_messages.xml", new String[0], true, l, p);
    }

    public int postUpdate(String text, StateListener l) {
        // takePlace clears the place id on every call, so a located place goes with one post only;
        // a null place_id is left out of the form.
        return post("/statuses/update.xml", new String[] {"status", text, "place_id", takePlace()}, l);
    }

    /** A reply; the text gets "@userName " in front when it does not start with it. */
    public int postReply(String text, String statusId, String userName, StateListener l) {
        // Example: userName "bob" and text "hi" give "@bob hi", while "@bob hi" stays as it is.
        if (userName != null && !text.startsWith("@" + userName)) {
            text = "@" + userName + " " + text;
        }
        return post("/statuses/update.xml", new String[] {"status", text, "in_reply_to_status_id", statusId,
                "place_id", takePlace()}, l);
    }

    public int sendDirectMessage(String userName, String text, StateListener l) {
        return post("/direct_messages/new.xml", new String[] {"user", userName, "text", text}, l);
    }

    /** Looks up the place of the phone's network; the next post carries the place id. */
    public int requestLocationId(StateListener l) {
        // Always sends the cell codes, with "0" for those the phone does not report; run reads the
        // answer itself and passes it to no parser.
        Request r = new Request(LOCATION, "/geo/locate.xml?" + params(new String[] {"mcc", cell(true, "mcc"),
                "mnc", cell(true, "mnc"), "cmcc", cell(true, "cmcc"), "cmnc", cell(true, "cmnc")}), auth(), l, null);
        return r.begin();
    }

    /** Uploads a photo read from a file:/// URL (JSR 75) with its message. */
    public int uploadPhoto(String fileUrl, String text, StateListener l) {
        return upload(fileUrl, null, text, l);
    }

    public int uploadPhotoData(byte[] data, String text, StateListener l) {
        return upload(null, data, text, l);
    }

    /** Reads the stored login; when there is one it becomes the current login (it was verified when stored). */
    public boolean hasStoredLogin() {
        RecordStore rs = null;
        try {
            // Opening with create set means that a phone with no stored login gets an empty store
            // and the method returns false; any read error also returns false.
            rs = RecordStore.openRecordStore(STORE, true, RecordStore.AUTHMODE_ANY, true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                user = in.readUTF();
                password = in.readUTF();
                // connected is set without asking the service; loginStored checks the login again.
                connected = true;
                return true;
            }
        } catch (Exception e) {
            // no stored login
        } finally {
            closeStore(rs);
        }
        return false;
    }

    public static void resetLogin() {
        try {
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception e) {
            // nothing stored
        }
    }

    /** True while the request has not been answered; locked with the answer's start. */
    public synchronized boolean isPending(int requestId) {
        return pending.contains(new Integer(requestId));
    }

    public boolean isConnected() {
        return connected;
    }

    public String getUserName() {
        return user;
    }

    public synchronized void addBytesReceived(long n) {
        bytesReceived += n;
    }

    /** Outstanding requests give no answer any more. */
    public synchronized void stop() {
        generation++;
    }

    /** Closes the connections that are open. */
    public void close() {
        // Errors from closing are ignored; each connection is taken off the list by the finally in
        // fetch, not here.
        for (int i = open.size() - 1; i >= 0; i--) {
            try {
                ((HttpConnection) open.elementAt(i)).close();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    private int get(String path, String[] query, boolean auth, StateListener l, Object p) {
        String q = params(query);
        // An empty query, as for the public timeline, leaves the path without a "?"; auth false
        // sends no Authorization header.
        return new Request(0, q.length() > 0 ? path + "?" + q : path, auth ? auth() : null, l, p).begin();
    }

    private int post(String path, String[] form, StateListener l) {
        Request r = new Request(0, path, auth(), l, null);
        // A non-null body is what makes fetch send a POST with this Content-Type instead of a GET.
        r.body = utf8(params(form));
        r.type = FORM;
        return r.begin();
    }

    private int upload(String file, byte[] data, String text, StateListener l) {
        Request r = new Request(0, "/upload.xml", auth(), l, null);
        r.file = file;
        r.media = data;
        r.text = text;
        // The multipart body is built later in run, after the file has been read on the request
        // thread.
        r.place = takePlace();
        r.type = "multipart/form-data; boundary=" + BOUNDARY;
        return r.begin();
    }

    /** Request ids are unique in the whole suite, so answers of two connections never mix. */
    private static synchronized int nextId() {
        return ++lastId;
    }

    private synchronized String takePlace() {
        String p = placeId;
        placeId = null;
        return p;
    }

    private String auth() {
        // Null when nobody is logged in, so fetch sends no Authorization header.
        return user == null ? null : base64(user + ":" + password);
    }

    /** The answer of one request, on its own thread. */
    private final class Request extends Thread {
        final int id, kind, gen;
        final String path, auth;
        final StateListener listener;
        final Object parser;
        String user, password, type, file, text, place;
        boolean remember;
        byte[] body, media;

        Request(int kind, String path, String auth, StateListener l, Object parser) {
            // The id, the generation and the pending entry are set here on the caller's thread. So
            // isPending is already true when begin returns the id, and a stop() after this point
            // silences the request.
            id = nextId();
            synchronized (ConnectionManager.this) {
                gen = generation;
                pending.addElement(new Integer(id));
            }
            this.kind = kind;
            this.path = path;
            this.auth = auth;
            // A null listener falls back to the one given to the constructor.
            this.listener = l == null ? defaultListener : l;
            this.parser = parser;
        }

        int begin() {
            start();
            return id;
        }

        public void run() {
            String answer;
            try {
                // A file URL is read first; its bytes, or the data given, then become the
                // multipart body.
                if (file != null) {
                    media = readFile(file);
                }
                if (media != null) {
                    body = multipart(media, text, place);
                }
                answer = fetch(this);
            } catch (Exception e) {
                // Any exception, such as a missing base, an I/O error or a file that cannot be
                // read, becomes "901".
                answer = "901";
            }
            // "901" and "902" are the only failure answers made here, so ok is true for a body
            // from a 200 answer unless that body itself starts with "90".
            boolean ok = !answer.startsWith("90");
            if (kind == LOGIN && ok) {
                // A 200 answer that contains "<error>" still counts as a failed login; a failed
                // request leaves connected as it was.
                connected = answer.indexOf("<error>") < 0;
                if (connected) {
                    ConnectionManager.this.user = user;
                    ConnectionManager.this.password = password;
                    saveLogin(remember);
                }
            } else if (kind == LOCATION) {
                int i = answer.indexOf("<id>");
                // Example: "<place><id> 12ab </id></place>" gives "12ab"; a failed answer or one
                // without "<id>" clears the place id.
                placeId = ok && i >= 0 ? answer.substring(i + 4, answer.indexOf("</id>", i)).trim() : null;
            }
            // pending is cleared even when the answer is dropped, so isPending turns false for
            // stopped requests too.
            synchronized (ConnectionManager.this) {
                pending.removeElement(new Integer(id));
                if (gen != generation) {
                    return;
                }
            }
            if (parser != null && ok) {
                // Locking the parser keeps two answers that share one parser from mixing their
                // results; the parser runs before the listener, so the listener can read the
                // parsed result.
                synchronized (parser) {
                    if (parser instanceof XmlParser) {
                        ((XmlParser) parser).parse(answer);
                    } else {
                        ((JsonParser) parser).parse(answer);
                    }
                }
            }
            if (listener != null) {
                listener.onResponse(id, answer);
            }
        }
    }

    private String fetch(Request r) throws IOException {
        if (base == null) {
            throw new IOException("no service");
        }
        // Kept in open until finally removes it, so close() on another thread can break off a
        // request that is waiting.
        HttpConnection c = (HttpConnection) Connector.open(base + r.path);
        open.addElement(c);
        try {
            if (r.auth != null) {
                c.setRequestProperty("Authorization", "Basic " + r.auth);
            }
            if (r.body != null) {
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", r.type);
                c.setRequestProperty("Content-Length", String.valueOf(r.body.length));
                OutputStream out = c.openOutputStream();
                out.write(r.body);
                out.close();
            } else {
                c.setRequestMethod(HttpConnection.GET);
            }
            // Any status other than 200, a redirect included, gives "902" and the body is not
            // read.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return "902";
            }
            byte[] data = readAll(c.openInputStream());
            addBytesReceived(data.length);
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new String(data, "UTF-8");
        } finally {
            open.removeElement(c);
            c.close();
        }
    }

    private void saveLogin(boolean remember) {
        // A login without remember deletes any login stored before.
        if (!remember) {
            resetLogin();
            return;
        }
        RecordStore rs = null;
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeUTF(user);
            out.writeUTF(password);
            byte[] d = b.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true, RecordStore.AUTHMODE_ANY, true);
            // Record 1 is the first record of a new store and the one hasStoredLogin reads; later
            // saves overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(d, 0, d.length);
            } else {
                rs.setRecord(1, d, 0, d.length);
            }
        } catch (Exception e) {
            // A failed save leaves the current login in place; only the stored copy is missing.
            e.printStackTrace();
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private static byte[] readFile(String url) throws IOException {
        FileConnection f = (FileConnection) Connector.open(url, Connector.READ);
        try {
            return readAll(f.openInputStream());
        } finally {
            f.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads in 1024-byte chunks until the end of the stream; the finally closes the stream
            // in every case.
            while ((n = in.read(buf)) != -1) {
                b.write(buf, 0, n);
            }
            return b.toByteArray();
        } finally {
            in.close();
        }
    }

    private static byte[] multipart(byte[] media, String text, String place) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Parts go in this order: message, place_id when known, then the photo as media with file
        // name photo.jpg and type image/jpeg.
        part(b, "message", null, utf8(text == null ? "" : text));
        if (place != null) {
            part(b, "place_id", null, utf8(place));
        }
        part(b, "media", "photo.jpg", media);
        b.write(utf8("\r\n--" + BOUNDARY + "--\r\n"));
        return b.toByteArray();
    }

    private static void part(ByteArrayOutputStream b, String name, String file, byte[] data) throws IOException {
        // The CRLF before the boundary is written only when the buffer already holds something, so
        // the first part starts directly with the boundary line.
        b.write(utf8((b.size() > 0 ? "\r\n" : "") + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
                + name + (file == null ? "\"" : "\"; filename=\"" + file + "\"\r\nContent-Type: image/jpeg")
                + "\r\n\r\n"));
        b.write(data);
    }

    /** The phone's network code, "0" when unknown, or null when the cell is not used. */
    private static String cell(boolean useCell, String name) {
        String v = useCell ? System.getProperty("com.sonyericsson.net." + name) : null;
        // Example: useCell true and no such property gives "0"; useCell false gives null, which
        // params leaves out.
        return v == null && useCell ? "0" : v;
    }

    private static String num(int n) {
        return n < 0 ? null : String.valueOf(n);
    }

    /** name=value pairs joined with '&amp;', UTF-8 percent-encoded; null values are left out. */
    private static String params(String[] kv) {
        StringBuffer b = new StringBuffer();
        // kv holds name and value in turn, so its length must be even.
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                if (b.length() > 0) {
                    b.append('&');
                }
                b.append(kv[i]).append('=');
                byte[] d = utf8(kv[i + 1]);
                for (int j = 0; j < d.length; j++) {
                    // Example: "a b" becomes "a%20b", and "é", whose UTF-8 bytes are C3 A9,
                    // becomes "%C3%A9".
                    int c = d[j] & 0xff;
                    if (c < 128 && UNRESERVED.indexOf(c) >= 0) {
                        b.append((char) c);
                    } else {
                        b.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
                    }
                }
            }
        }
        return b.toString();
    }

    private static String base64(String s) {
        String t = UNRESERVED.substring(0, 62) + "+/";
        byte[] d = utf8(s);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < d.length; i += 3) {
            // Packs up to three bytes into 24 bits; missing bytes count as zero.
            int n = (d[i] & 0xff) << 16 | (i + 1 < d.length ? (d[i + 1] & 0xff) << 8 : 0)
                    | (i + 2 < d.length ? d[i + 2] & 0xff : 0);
            for (int j = 0; j < 4; j++) {
                // With r bytes left, j <= r writes r+1 characters and pads the rest with '='; for
                // example "Ma" gives "TWE=" and "Man" gives "TWFu".
                b.append(j <= d.length - i ? t.charAt((n >> (18 - 6 * j)) & 63) : '=');
            }
        }
        return b.toString();
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            // Falls back to the platform's default encoding when UTF-8 is not supported.
            return s.getBytes();
        }
    }
}
