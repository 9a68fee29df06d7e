/*
 * Maps raw sample timestamps onto a timeline that starts at the first non-negative sample, and
 * tells the caller for each sample whether to write, skip or stop. Callers must call markWritten
 * after each Write, because only written timestamps advance the order check and the count.
 */
package com.briridor.miniphone

/**
 * 提取时间轴：相对首个样本的时间，超过 [maxDurationUs] 即停止，跳过非递增 PTS。
 */
internal class VoiceCloneExtractTimeline(private val maxDurationUs: Long) {
    private var originUs: Long? = null
    private var lastWrittenUs: Long = -1L
    var writtenCount: Int = 0
        private set

    fun durationUs(): Long =
        if (writtenCount == 0) 0L else lastWrittenUs

    fun onSample(rawPresentationUs: Long): VoiceCloneSampleStep {
        if (rawPresentationUs < 0) return VoiceCloneSampleStep.Skip
        val origin = originUs ?: run {
            originUs = rawPresentationUs
            rawPresentationUs
        }
        val relativeUs = rawPresentationUs - origin
        if (relativeUs > maxDurationUs) return VoiceCloneSampleStep.Stop
        if (writtenCount > 0 && relativeUs <= lastWrittenUs) {
            return VoiceCloneSampleStep.Skip
        }
        return VoiceCloneSampleStep.Write(relativeUs)
    }

    fun markWritten(presentationUs: Long) {
        lastWrittenUs = presentationUs
        writtenCount += 1
    }
}
