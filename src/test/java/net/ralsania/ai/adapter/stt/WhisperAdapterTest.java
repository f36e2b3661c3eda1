/*
 * Tests WhisperAdapter against a local StandInServer, which hands uploaded audio to pocketsphinx,
 * and against in-process transports that return a canned 200 reply or record the request body. The
 * tests cover a raw upload and a WAV upload, a WAV header with the wrong sample rate, a cancelled
 * call, malformed replies, and how a quote in a file name is sent.
 */
package net.ralsania.ai.adapter.stt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.web.api.http.HttpResponse;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class WhisperAdapterTest {

  /** Debian's pocketsphinx-testdata: 16 kHz mono 16-bit samples of "go forward ten meters". */
  private static final Path GO_FORWARD = Path.of("/usr/share/pocketsphinx/test/data/goforward.raw");

  /** The samples behind a WAV header that gives them the sample rate {@code rate}. */
  private static byte[] wav(byte[] samples, int rate) {
    // The header is 44 bytes: RIFF size 36 + data length, a 16-byte PCM fmt chunk (format 1, one
    // channel), byte rate rate*2 and block align 2 for mono 16-bit. For example, rate 16000 gives
    // byte rate 32000.
    ByteBuffer b = ByteBuffer.allocate(44 + samples.length).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples.length)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples.length).put(samples);
    return b.array();
  }

  /**
   * The transport answers every request with status 200 and the given body, so no server or
   * network is involved.
   */
  private static WhisperAdapter replying(String body) {
    return WhisperAdapter.builder().transport(request -> new HttpResponse(200,
        new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))).build();
  }

  @Test
  void transcribe() throws Exception {
    byte[] samples = Files.readAllBytes(GO_FORWARD);
    try (StandInServer server = StandInServer.start(0);
        WhisperAdapter whisper = WhisperAdapter.builder().apiKey("test-key")
            .endpoint("http://127.0.0.1:" + server.port() + "/v1/audio/transcriptions").build()) {
      assertEquals("go forward ten meters",
          whisper.transcribe(new AudioClip(samples, "audio/x-raw", "goforward.raw"), "en", new AtomicBoolean()));
      assertEquals("go forward ten meters", whisper.transcribe(AudioClip.wav(wav(samples, 16000)), null, null));

      LlmException wrongRate = assertThrows(LlmException.class,
          () -> whisper.transcribe(AudioClip.wav(wav(samples, 8000)), null, null));
      assertTrue(wrongRate.getMessage().startsWith("Whisper API error 400: "), wrongRate.getMessage());
      assertTrue(wrongRate.getMessage().contains("sample rate [8000]"), wrongRate.getMessage());

      // The cancel flag is already set, so the adapter throws before any request is sent.
      LlmException cancelled = assertThrows(LlmException.class,
          () -> whisper.transcribe(AudioClip.wav(samples), null, new AtomicBoolean(true)));
      assertEquals("Cancelled before request.", cancelled.getMessage());
    }
  }

  @Test
  void malformedReplies() {
    AudioClip clip = AudioClip.wav(new byte[] {1, 2});
    // The reply is JSON but has no "text" key.
    LlmException noText = assertThrows(LlmException.class, () -> replying("{\"txt\":\"hi\"}").transcribe(clip, null, null));
    assertTrue(noText.getMessage().startsWith("Whisper response missing 'text' field"), noText.getMessage());
    LlmException notJson = assertThrows(LlmException.class, () -> replying("hi").transcribe(clip, null, null));
    assertTrue(notJson.getMessage().startsWith("Whisper API I/O error"), notJson.getMessage());
  }

  @Test
  void quoteInFileNameDoesNotEndIt() throws LlmException {
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    WhisperAdapter whisper = WhisperAdapter.builder().transport(request -> {
      request.body().transferTo(sent);
      return new HttpResponse(200, new ByteArrayInputStream("{\"text\":\"hi\"}".getBytes(StandardCharsets.UTF_8)));
    }).build();
    whisper.transcribe(new AudioClip(new byte[] {1}, "audio/wav", "take \"2\".wav"), null, null);
    // The quote is sent as %22, so it cannot close the quoted filename in the part header.
    assertTrue(sent.toString(StandardCharsets.UTF_8).contains("; filename=\"take %222%22.wav\"\r\n"), sent.toString());
  }
}
