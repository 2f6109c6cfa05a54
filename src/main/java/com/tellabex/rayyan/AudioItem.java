/*
 * Holds one playlist entry's four strings, fixed at construction; the player keys cache lookups
 * and loads by location and shows title in its list and dialogs.
 */
package com.tellabex.rayyan;

/**
 * One track of a playlist.
 */
final class AudioItem {
    final String title;
    final String location;
    final String description;
    final String type;

    AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }

    /** The title, as the player's list shows it. */
    @Override
    public String toString() {
        return title;
    }
}
