/*
 * Stand-in for the phone's JSR 211 (content handler) Registry. Servers are keyed by the class name
 * given to getServer (their ID). A server created while the system property content.url is set
 * starts with the launch invocation of that URL.
 */
package javax.microedition.content;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Registry {
    private static final Map<String, Server> servers = new HashMap<String, Server>();
    private static final Registry registry = new Registry();

    public static Registry getRegistry(String className) {
        return registry;
    }

    public static synchronized ContentHandlerServer getServer(String className) throws ContentHandlerException {
        Server s = servers.get(className);
        if (s == null) {
            s = new Server();
            String url = System.getProperty("content.url");
            if (url != null) {
                Invocation launch = new Invocation();
                launch.setID(className);
                launch.setURL(url);
                s.queue.add(launch);
            }
            servers.put(className, s);
        }
        return s;
    }

    /** Queues inv at the server registered under inv's ID and notifies its listener. */
    public boolean invoke(Invocation inv) throws IOException, ContentHandlerException {
        Server s;
        synchronized (Registry.class) {
            s = servers.get(inv.getID());
        }
        if (s == null) {
            throw new ContentHandlerException("no content handler " + inv.getID());
        }
        RequestListener l;
        synchronized (s) {
            s.queue.add(inv);
            l = s.listener;
        }
        if (l != null) {
            l.invocationRequestNotify(s);
        }
        return false;
    }

    private static class Server implements ContentHandlerServer {
        final LinkedList<Invocation> queue = new LinkedList<Invocation>();
        RequestListener listener;

        public synchronized Invocation getRequest(boolean wait) {
            return queue.poll();
        }

        public synchronized void setListener(RequestListener l) {
            listener = l;
        }
    }
}
