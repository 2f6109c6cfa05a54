/*
 * Reads the fixed 128-byte block at the end of a file and takes artist, album and comment from
 * their fixed offsets, one Latin-1 character per byte.
 */
package com.tellabex.rayyan;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A track's info from the ID3v1 tag of its file: the last 128 bytes, "TAG", then title (30),
 * artist (30), album (30), year (4) and comment (30).
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String comment;

    private TrackInfo(String artist, String album, String comment) {
        this.artist = artist;
        this.album = album;
        this.comment = comment;
    }

    /** Null when the file has no tag. */
    static TrackInfo read(String path) throws IOException {
        byte[] tag = new byte[128];
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // A shorter file cannot hold a tag, and its length minus 128 would be negative.
            if (file.length() < tag.length) return null;
            file.seek(file.length() - tag.length);
            file.readFully(tag);
        }
        if (!"TAG".equals(field(tag, 0, 3))) return null;
        // Offsets follow the layout. TAG takes 3 and the title 30, so artist starts at 33 and
        // album at 63; after album and the 4-byte year, comment starts at 97.
        return new TrackInfo(field(tag, 33, 30), field(tag, 63, 30), field(tag, 97, 30));
    }

    /** The text of a field, up to its first NUL. */
    private static String field(byte[] tag, int offset, int length) {
        String text = new String(tag, offset, length, StandardCharsets.ISO_8859_1);
        int end = text.indexOf('\0');
        // trim also strips surrounding spaces, so a field of only spaces reads as empty.
        return (end < 0 ? text : text.substring(0, end)).trim();
    }
}
