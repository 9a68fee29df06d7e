package com.briridor.miniphone

import com.briridor.miniphone.realtimevoice.RealtimeVoiceCallRecording
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The call recording's start, pause, resume and stop rules. */
@RunWith(RobolectricTestRunner::class)
class CallRecordingRulesTest {
  private val id = "3f2b8a4e-6c1d-4e7a-9b0f-2d5c8e1a7b36"

  @Test
  fun pauseDropsAudioResumeContinuesAndStopFinishesTheFile() {
    val dir = RuntimeEnvironment.getApplication().filesDir
    val done = CountDownLatch(1)
    var result: Pair<Boolean, String?>? = null
    val recording = RealtimeVoiceCallRecording(dir, onFinished = { _, ok, reason -> result = ok to reason; done.countDown() })

    assertFalse(recording.start("not-a-uuid"))
    assertFalse(recording.resume())
    assertTrue(recording.start(id.uppercase()))
    assertTrue(recording.start(id))
    assertFalse(recording.start("00000000-0000-0000-0000-000000000000"))

    val chunk = ByteArray(640) { (it % 50).toByte() }
    repeat(10) { recording.offerFar(chunk, 16_000); recording.offerNear(chunk, 16_000); Thread.sleep(20) }
    recording.pause()
    assertTrue(recording.isPaused())
    assertFalse(recording.isRecording())
    assertTrue(recording.resume())
    assertFalse(recording.resume())
    repeat(10) { recording.offerFar(chunk, 16_000); Thread.sleep(20) }
    recording.stop()

    assertTrue(done.await(10, TimeUnit.SECONDS))
    assertEquals(true to null, result)
    val wav = File(dir, "voice-call-recordings/$id.wav")
    assertTrue(wav.length() > 44)
    assertFalse(recording.isRecording())
  }
}
