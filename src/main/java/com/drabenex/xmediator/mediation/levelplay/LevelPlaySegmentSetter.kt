/*
 * Turns a map of user properties into a LevelPlaySegment and hands it to LevelPlay only when its
 * data differs from the last applied segment. lastAppliedConfig is the only shared state. It
 * begins empty, so a map that produces no segment data never triggers setSegment. A parallel
 * mapping of the same map is used only to log when the segment kept fewer entries than the
 * accepted values.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.segment.LevelPlaySegment

internal object LevelPlaySegmentSetter {

    @Suppress("ktlint:standard:property-naming")
    private var lastAppliedConfig: ArrayList<Pair<String, String>> = ArrayList()

    fun configure(params: Map<String, Any?>) {
        val segment = LevelPlaySegment()
        assignSegmentProperties(segment, params)

        val segmentData = segment.segmentData
        // Compares against the data from the previous call, so repeated calls with the same
        // properties do not reach the SDK again.
        if (segmentData == lastAppliedConfig) return

        LevelPlay.setSegment(segment)
        XMediatorLogger.info(Category.levelPlay) { "Set segment: $segmentData" }
        val mappedSegmentProperties = getMappedSegmentProperties(params)
        // Both lists accept the same keys and types. A longer mapped list therefore means the
        // segment dropped some values.
        if (mappedSegmentProperties.size > segmentData.size) {
            XMediatorLogger.debug(Category.levelPlay) { "Segment custom properties are exceeded: $mappedSegmentProperties" }
        }
        lastAppliedConfig = segmentData
    }

    private fun assignSegmentProperties(segment: LevelPlaySegment, params: Map<String, Any?>) {
        // Values of the wrong type are skipped silently. For example, "level" given as 5L fails
        // the Int cast, and "paying" given as "true" fails the Boolean cast. Any other key is kept
        // only if its value is a String.
        params.forEach { (key, value) ->
            when (key) {
                "segment_name" -> setSegmentName(segment, value)
                "paying" -> setPaying(segment, value)
                "level" -> setLevel(segment, value)
                "iap_total" -> setIapTotal(segment, value)
                else -> setCustomProperty(segment, key, value)
            }
        }
    }

    private fun setPaying(segment: LevelPlaySegment, value: Any?) {
        val boolean = value as? Boolean ?: return
        segment.setPaying(boolean)
    }

    private fun setLevel(segment: LevelPlaySegment, value: Any?) {
        val int = value as? Int ?: return
        segment.setLevel(int)
    }

    private fun setIapTotal(segment: LevelPlaySegment, value: Any?) {
        val double = value as? Double ?: return
        segment.setIapTotal(double)
    }

    private fun setSegmentName(segment: LevelPlaySegment, value: Any?) {
        val string = value as? String ?: return
        segment.setSegmentName(string)
    }

    private fun setCustomProperty(segment: LevelPlaySegment, key: String, value: Any?) {
        val string = value as? String ?: return
        segment.setCustom(key, string)
    }

    /**
     * Mirrors the type checks in assignSegmentProperties and turns accepted values into strings.
     * The two must stay in step, or the size comparison in configure logs false overflows.
     */
    private fun getMappedSegmentProperties(params: Map<String, Any?>): List<Pair<String, String>> {
        val data = mutableListOf<Pair<String, String>>()
        params.forEach { (key, value) ->
            when (key) {
                "segment_name" -> (value as? String)?.let { data.add(key to it) }
                "paying" -> (value as? Boolean)?.let { data.add(key to it.toString()) }
                "level" -> (value as? Int)?.let { data.add(key to it.toString()) }
                "iap_total" -> (value as? Double)?.let { data.add(key to it.toString()) }
                else -> (value as? String)?.let { data.add(key to it) }
            }
        }
        return data
    }
}
