/*
 * Holds one complete recording as bytes with a content type and filename, validated at
 * construction so adapters can upload it as is. The wav factory fixes both metadata values, and
 * the hand-written equals, hashCode and toString make clips compare by array contents and print
 * only the byte count.
 */
package net.ralsania.ai.adapter.stt;

import java.util.Arrays;
import java.util.Objects;

/**
 * A complete audio recording handed to an {@link SttAdapter}.
 * 
 * @param data
 *     the raw audio bytes
 * @param contentType
 *     the MIME type (e.g. {@code audio/wav}, {@code audio/webm}, {@code audio/mpeg})
 * @param filename
 *     a filename hint sent with the multipart upload
 */
public record AudioClip(byte[] data, String contentType, String filename) {
    /**
     * Compact constructor; rejects a {@code null} payload, a blank content type, or a blank
     * filename.
     */
    public AudioClip {
        // An empty array passes; only null is rejected.
        if (data == null) {
            throw new IllegalArgumentException("data must not be null");
        }

        if (contentType == null || contentType.isBlank()) {
            throw new IllegalArgumentException("contentType must not be blank");
        }

        if (filename == null || filename.isBlank()) {
            throw new IllegalArgumentException("filename must not be blank");
        }
    }

    /**
     * Convenience for the most common web-recording format (WAV) without spelling out a content type.
     *
     * @param data
     *     WAV bytes
     * @return the clip
     */
    public static AudioClip wav(byte[] data) {
        // Every clip made here is labelled audio/wav and named recording.wav, whatever the bytes
        // actually hold.
        return new AudioClip(data, "audio/wav", "recording.wav");
    }

    // Manual because the record carries a byte[] whose default equals/hashCode/toString all break.

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // The record pattern unpacks the other clip and its array is compared element by element,
        // so separate arrays with equal bytes make equal clips.
        return other instanceof AudioClip(byte[] otherData, String otherContentType, String otherFilename)
                && Arrays.equals(data, otherData) && Objects.equals(contentType, otherContentType)
                && Objects.equals(filename, otherFilename);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps the hash consistent with the content-based equals.
        return Objects.hash(Arrays.hashCode(data), contentType, filename);
    }

    @Override
    public String toString() {
        return "AudioClip[data=byte[" + (data == null ? 0 : data.length) + "], contentType=" + contentType + ", filename=" + filename + "]";
    }
}
