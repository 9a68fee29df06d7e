/*
 * Closed set of step outcomes: skip, stop, or write carrying a presentation timestamp.
 */
package com.briridor.miniphone

sealed class VoiceCloneSampleStep {
  data object Skip : VoiceCloneSampleStep()
  data object Stop : VoiceCloneSampleStep()
  data class Write(val presentationUs: Long) : VoiceCloneSampleStep()
}
