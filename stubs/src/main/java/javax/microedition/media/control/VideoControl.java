/*
 * Stand-in for the MMAPI VideoControl of the phone's camera, which the emulator lacks (see
 * javax.microedition.media.Manager in the stand-ins).
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    byte[] getSnapshot(String imageType) throws MediaException;
}
