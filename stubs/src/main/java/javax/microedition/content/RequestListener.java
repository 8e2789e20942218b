/* Stand-in for the phone's JSR 211 (content handler) RequestListener. */
package javax.microedition.content;

public interface RequestListener {
    void invocationRequestNotify(ContentHandlerServer server);
}
