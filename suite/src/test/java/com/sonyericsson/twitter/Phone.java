package com.sonyericsson.twitter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stub.service.Service;
import unnamed.AppScreen;
import unnamed.ErrorReporter;

/** Test helpers over Emulator: the service stand-in, JAD variants, typing and waiting. */
final class Phone {
    static final String JAD = "target/Twitter.jad";
    static final String[] HOME = { "com.sonyericsson.net.rat=3", "com.sonyericsson.net.mcc=240",
            "com.sonyericsson.net.cmcc=240", "com.sonyericsson.net.mnc=01", "com.sonyericsson.net.cmnc=01" };
    private static Service service;

    /** Starts the service stand-in on the JAD's carrierProxy port (once per JVM). */
    static void service() throws Exception {
        if (service == null) {
            String jad = new String(Files.readAllBytes(Paths.get(JAD)), "UTF-8");
            int at = jad.indexOf("carrierProxy: localhost:") + "carrierProxy: localhost:".length();
            service = Service.start(Integer.parseInt(jad.substring(at, jad.indexOf('\n', at)).trim()), null);
        }
    }

    /** A copy of the JAD with one property changed. */
    static String jad(String name, String value) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get(JAD)), "UTF-8");
        jad = jad.replaceAll("(?m)^" + name + ":.*$", name + ": " + value);
        Path p = Files.createTempFile("Twitter", ".jad");
        Files.write(p, jad.getBytes("UTF-8"));
        return p.toString();
    }

    static void type(String text) {
        for (int i = 0; i < text.length(); ++i) {
            Emulator.key(text.charAt(i));
        }
    }

    static AppScreen screen() {
        Emulator.sync();
        return (AppScreen) Phone.get(Twitter.getMainScreen(), "screen");
    }

    static int view() {
        AppScreen s = screen();
        return s instanceof ErrorReporter ? ((ErrorReporter) s).viewId : -1;
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
        Emulator.sync();
    }

    /** The text of the popup shown over the main canvas, or null. */
    static String popup() throws Exception {
        Emulator.sync();
        Object p = get(Twitter.getMainScreen(), "popup");
        return p == null ? null : String.join(" ", (String[]) get(p, "lines"));
    }

    /** A field of o or of its superclasses, private ones too. */
    static Object get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Starts the main application signed in as alice, with the home timeline loaded. */
    static void signedIn() throws Exception {
        service();
        Twitter.tweetList = new java.util.Vector();
        Emulator.start("com.sonyericsson.twitter.Twitter", jad("legalDisclaimer", "N"), HOME);
        signIn("alice", "secret");
        waitFor("timeline", () -> Twitter.tweetList.size() > 0 && !Twitter.busy
                && !Twitter.getMainScreen().waitScreen.visible);
    }

    /** A GET to the service stand-in as a user. */
    static String http(String user, String password, String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:8765" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic "
                + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
        try (java.io.InputStream in = c.getInputStream()) {
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The texts of a Vector of Tweet. */
    static java.util.List<String> texts(java.util.Vector<?> tweets) {
        java.util.List<String> l = new java.util.ArrayList<String>();
        for (Object t : tweets) {
            l.add(((Tweet) t).text);
        }
        return l;
    }

    /** Signs in on the sign-in screen (focus on the user name field). */
    static void signIn(String user, String password) {
        type(user);
        Emulator.key(-2);
        type(password);
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
    }
}
