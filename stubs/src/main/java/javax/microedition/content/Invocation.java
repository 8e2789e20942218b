/* Stand-in for the phone's JSR 211 (content handler) Invocation: a plain value holder. */
package javax.microedition.content;

public class Invocation {
    private String url, id, action;
    private byte[] data;
    private boolean responseRequired;

    public String getURL() { return url; }
    public void setURL(String url) { this.url = url; }
    public String getID() { return id; }
    public void setID(String id) { this.id = id; }
    public void setAction(String action) { this.action = action; }
    public void setData(byte[] data) { this.data = data; }
    public void setResponseRequired(boolean required) { responseRequired = required; }
}
