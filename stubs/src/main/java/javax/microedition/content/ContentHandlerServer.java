/* Stand-in for the phone's JSR 211 (content handler) ContentHandlerServer. */
package javax.microedition.content;

public interface ContentHandlerServer {
    /** Returns and removes the oldest request, or null (this stand-in never waits). */
    Invocation getRequest(boolean wait);

    void setListener(RequestListener listener);
}
