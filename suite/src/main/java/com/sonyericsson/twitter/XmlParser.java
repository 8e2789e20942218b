/*
 * Turns XML bodies into Tweet objects by scanning tag by tag, feeding the text between tags into a
 * buffer. parse finds each '<'..'>' pair, passes the preceding text to characters, and calls
 * startElement or endElement. endElement stores the buffered text in the field chosen by the tag
 * name and by whether it lies inside a user or sender element. Tweets accumulate across parse
 * calls until getResult; the next parse then starts a new Vector, leaving the returned one
 * untouched.
 */
package com.sonyericsson.twitter;

import java.util.Vector;

/**
 * Reads the service's XML answers: &lt;status&gt; elements with a nested &lt;user&gt; and
 * &lt;direct_message&gt; elements with a nested &lt;sender&gt; become Tweets. A small scanner of
 * its own, since the emulator's MIDlet class loader cannot load the platform's SAX classes.
 */
public class XmlParser {
    private Vector result = new Vector();
    /**
     * Set by getResult; the next parse sees it and resets.
     */
    private boolean taken;
    private Tweet tweet;
    /**
     * Names the nested user, sender or recipient element being read, or is null at tweet level.
     */
    private String owner;
    /**
     * Buffers the text since the last tag; it is cleared at every start and end tag.
     */
    private StringBuffer chars = new StringBuffer();

    /**
     * Appends the Tweets of one body. The first parse after getResult starts a new result.
     */
    public void parse(String body) {
        if (taken) {
            reset();
        }
        int i = 0;
        while (i < body.length()) {
            // Text after the last '<' is ignored, and a tag missing its '>' ends the scan.
            int lt = body.indexOf('<', i);
            if (lt < 0) {
                break;
            }
            characters(body.substring(i, lt));
            int gt = body.indexOf('>', lt);
            if (gt < 0) {
                break;
            }
            String tag = body.substring(lt + 1, gt);
            if (tag.startsWith("/")) {
                endElement(tag.substring(1).trim());
            } else if (!tag.startsWith("?") && !tag.startsWith("!")) {
                // A self-closing tag such as "<favorited/>" is started and ended at once, with
                // empty text, so favorited becomes false.
                boolean empty = tag.endsWith("/");
                String name = (empty ? tag.substring(0, tag.length() - 1) : tag).trim();
                int space = name.indexOf(' ');
                // Attributes are dropped: only the name before the first space is kept.
                name = space < 0 ? name : name.substring(0, space);
                startElement(name);
                if (empty) {
                    endElement(name);
                }
            }
            i = gt + 1;
        }
        // A tweet left unclosed at the end of the body is discarded, so the next body starts
        // clean.
        tweet = null;
        owner = null;
    }

    /**
     * @return the Vector of Tweet, in the order of the body (newest first)
     */
    public Vector getResult() {
        taken = true;
        return result;
    }

    public void reset() {
        result = new Vector();
        taken = false;
    }

    private void startElement(String n) {
        chars.setLength(0);
        // Each status or direct_message element begins a new Tweet and leaves any owner element.
        if (n.equals("status") || n.equals("direct_message")) {
            tweet = new Tweet();
            owner = null;
        } else if (tweet != null && owner == null
                && (n.equals("user") || n.equals("sender") || n.equals("recipient"))) {
            owner = n;
        }
    }

    /** Appends text, decoding the five named entities and numeric ones. */
    private void characters(String text) {
        int i = 0;
        int amp;
        // Only an '&' with a later ';' is decoded; "AT&T" without a ';' is copied as is.
        while ((amp = text.indexOf('&', i)) >= 0 && text.indexOf(';', amp) > amp) {
            chars.append(text.substring(i, amp));
            int semi = text.indexOf(';', amp);
            String e = text.substring(amp + 1, semi);
            if (e.startsWith("#")) {
                // Decimal "&#65;" and hexadecimal "&#x41;" both append 'A'. A malformed number
                // throws NumberFormatException out of parse.
                chars.append((char) (e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16)
                        : Integer.parseInt(e.substring(1))));
            } else {
                // Any other name, including "amp", appends "&".
                chars.append(e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\""
                        : e.equals("apos") ? "'" : "&");
            }
            i = semi + 1;
        }
        chars.append(text.substring(i));
    }

    private void endElement(String n) {
        // Since startElement also clears the buffer, a parent's text is only what follows its last
        // child.
        String s = chars.toString().trim();
        chars.setLength(0);
        // Elements outside a tweet are ignored.
        if (tweet == null) {
            return;
        }
        // Closing the owner element returns to tweet-level fields; this check comes first so that
        // </user> is not taken as a field.
        if (n.equals(owner)) {
            owner = null;
        } else if (n.equals("status") || n.equals("direct_message")) {
            result.addElement(tweet);
            tweet = null;
        } else if (owner == null) {
            if (n.equals("id")) {
                tweet.id = s;
            } else if (n.equals("text")) {
                tweet.text = s;
            } else if (n.equals("created_at")) {
                tweet.createdAt = s;
            } else if (n.equals("source")) {
                tweet.source = s;
            } else if (n.equals("favorited")) {
                tweet.favorited = s.equals("true");
            }
        } else if (!owner.equals("recipient")) {
            if (n.equals("name")) {
                tweet.userName = s;
            } else if (n.equals("screen_name")) {
                tweet.screenName = s;
            } else if (n.equals("profile_image_url")) {
                tweet.imageUrl = s;
            }
        }
    }
}
