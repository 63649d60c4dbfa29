package com.obvavik.shelat;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
