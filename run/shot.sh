#!/bin/bash
# Saves a PNG screenshot of the X display ($DISPLAY, else the Xvfb display :99) to FILE.
[ -n "$1" ] || { echo "usage: run/shot.sh FILE.png" >&2; exit 2; }
DISPLAY=${DISPLAY:-:99} exec import -window root "$1"
