package com.sonyericsson.twitter;

import java.util.Vector;

/**
 * Reads search answers {"results":[{...},...]} into Tweets: id, text, from_user (screen name),
 * from_user_name, profile_image_url, created_at, source and favorited.
 */
public class JsonParser {
    private Vector result = new Vector();
    private boolean taken;
    private String s;
    private int pos;

    /**
     * Appends the Tweets of one body. The first parse after getResult starts a new result.
     */
    public void parse(String body) {
        if (taken) {
            reset();
        }
        int i = body.indexOf("\"results\"");
        if (i < 0 || (i = body.indexOf('[', i)) < 0) {
            return;
        }
        s = body;
        pos = i + 1;
        try {
            skip();
            while (s.charAt(pos) == '{') {
                Tweet t = new Tweet();
                pos++;
                object(t);
                if (t.userName.length() == 0) {
                    t.userName = t.screenName;
                }
                result.addElement(t);
                skip();
                if (s.charAt(pos) == ',') {
                    pos++;
                    skip();
                }
            }
        } catch (RuntimeException e) {
            // a broken body keeps the Tweets read before the fault
        }
        s = null;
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

    /** Reads the members of an object up to its '}'; a null tweet skips them. */
    private void object(Tweet t) {
        skip();
        while (s.charAt(pos) != '}') {
            String key = (String) value();
            skip();
            pos++;
            Object v = value();
            if (t != null && v != null) {
                String val = (String) v;
                if (key.equals("id")) {
                    t.id = val;
                } else if (key.equals("text")) {
                    t.text = val;
                } else if (key.equals("from_user")) {
                    t.screenName = val;
                } else if (key.equals("from_user_name")) {
                    t.userName = val;
                } else if (key.equals("profile_image_url")) {
                    t.imageUrl = val;
                } else if (key.equals("created_at")) {
                    t.createdAt = val;
                } else if (key.equals("source")) {
                    t.source = val;
                } else if (key.equals("favorited")) {
                    t.favorited = val.equals("true");
                }
            }
            skip();
            if (s.charAt(pos) == ',') {
                pos++;
                skip();
            }
        }
        pos++;
    }

    /** Reads one value: a String for strings, numbers and true/false, null for the rest. */
    private Object value() {
        skip();
        char c = s.charAt(pos);
        if (c == '"') {
            StringBuffer b = new StringBuffer();
            pos++;
            while ((c = s.charAt(pos++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(pos++);
                    if (c == 'n') {
                        c = '\n';
                    } else if (c == 't') {
                        c = '\t';
                    } else if (c == 'r') {
                        c = '\r';
                    } else if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(pos, pos + 4), 16);
                        pos += 4;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }
        pos++;
        if (c == '{') {
            object(null);
            return null;
        }
        if (c == '[') {
            skip();
            while (s.charAt(pos) != ']') {
                value();
                skip();
                if (s.charAt(pos) == ',') {
                    pos++;
                    skip();
                }
            }
            pos++;
            return null;
        }
        int start = pos - 1;
        while (",}] \t\r\n".indexOf(s.charAt(pos)) < 0) {
            pos++;
        }
        String v = s.substring(start, pos);
        return v.equals("null") ? null : v;
    }

    private void skip() {
        while (s.charAt(pos) <= ' ') {
            pos++;
        }
    }
}
