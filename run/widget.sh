#!/bin/bash
# Starts the homescreen widget (MIDlet 2) like run/main.sh; both share the same record stores.
MIDLET=com.sonyericsson.twitter.TwitterClient exec "$(dirname "$0")/main.sh" "$@"
