/* Stand-in for the phone's Sony Ericsson idle screen (com.sonyericsson.homescreen) key listener. */
package com.sonyericsson.homescreen;

public interface KeyListener {
    void keyPressed(int key);
}
