#!/bin/bash
# Starts a MIDlet of the suite (default: the main application) in the MicroEmulator window,
# 240x320, with the stand-ins on the class path and the phone's network properties (env RAT, MCC,
# CMCC, MNC, CMNC; RAT= for no radio). Without DISPLAY it starts Xvfb on :99.
cd "$(dirname "$0")/.." || exit 1
[ -f suite/target/Twitter.jar ] && [ -f stubs/target/stubs.jar ] || mvn -B -q -DskipTests package || exit 1
if [ -z "$DISPLAY" ]; then
    export DISPLAY=:99
    [ -e /tmp/.X11-unix/X99 ] || { Xvfb :99 -screen 0 320x400x24 >/dev/null 2>&1 & sleep 1; }
fi
props=()
for p in rat:${RAT-3} mcc:${MCC-240} cmcc:${CMCC-240} mnc:${MNC-01} cmnc:${CMNC-01}; do
    [ -n "${p#*:}" ] && props+=("-Dcom.sonyericsson.net.${p%%:*}=${p#*:}")
done
exec java -cp "stubs/target/stubs.jar:stubs/target/lib/*" "${props[@]}" $JAVA_OPTS org.microemu.app.Main \
    --device stub/device/device.xml --impl org.microemu.cldc.file.FileSystem \
    --appclasspath suite/target/Twitter.jar --propertiesjad suite/target/Twitter.jad \
    "${MIDLET:-com.sonyericsson.twitter.Twitter}"
