package com.sonyericsson.twitter;

/**
 * The widget's listener for answers of the service; one callback with the main application's.
 */
public interface APIListener extends StateListener {
}
