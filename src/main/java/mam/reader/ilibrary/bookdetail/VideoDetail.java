/*
 * Adds nothing to BookDetail; it inherits the same media playback callback.
 */
package mam.reader.ilibrary.bookdetail;

public class VideoDetail extends BookDetail {}
