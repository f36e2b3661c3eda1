package net.ralsania.ai.adapter.stt;

import java.util.concurrent.atomic.AtomicBoolean;

import net.ralsania.ai.adapter.LlmException;

import org.jspecify.annotations.Nullable;

/**
 * Engine-side speech-to-text seam: hand a complete {@link AudioClip} in, receive a transcript
 * string out. Synchronous, blocking and {@link AtomicBoolean}-cancellation-honoring.
 *
 * <p>
 * Implementations throw {@link LlmException} on transport, encoding, or HTTP-status failure.
 */
public interface SttAdapter {
    /**
     * Transcribe the supplied audio clip into text.
     *
     * <p>
     * Blocking. The cancel flag is checked before the request is sent; the transcription itself
     * cannot be preempted mid-HTTP.
     *
     * @param clip
     *     audio payload (bytes + content type + filename); not null
     * @param language
     *     optional language hint (e.g. {@code "en"}); {@code null} leaves it out of the request
     * @param cancelFlag
     *     optional {@link AtomicBoolean} the caller may flip to indicate cancellation;
     *     {@code null} to omit (an already-set flag short-circuits with
     *     {@link LlmException} before any provider call)
     * @return the transcribed text
     * @throws LlmException
     *     on transport failure, non-2xx response, empty/invalid payload, or honored cancel
     */
    String transcribe(AudioClip clip, @Nullable String language, AtomicBoolean cancelFlag)
            throws LlmException;
}
