/*
 * A plain holder for one history entry: title, artist, time and two image URLs.
 */
package com.melnetor.m5d2fcf935;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    /**
     * Time is the last parameter, after both image URLs, unlike the field order.
     */
    Song(String title, String artist, String imageUrl, String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
