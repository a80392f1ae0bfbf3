package com.fenbevel.guidebook.guidebook.util;

/**
 * A simple constant holding bucket.
 */
public final class Constants {

    /**
     * The leading and trailing slashes are needed because this is joined directly between the
     * storage root and the subfolder name.
     */
    public static final String STORAGE_DIR = "/nomade/";

    private Constants() {
        // never called
    }
}
