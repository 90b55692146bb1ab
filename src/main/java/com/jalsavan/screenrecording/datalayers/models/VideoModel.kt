/*
 * Describes a video with selection state; ordering compares only videoName, case-sensitively, so
 * same-named videos compare equal without being equals.
 */
package com.jalsavan.screenrecording.datalayers.models

data class VideoModel(val videoPath: String, val videoName: String, val videoCreatedDate: Long, val videoSize: String, var isInSelectionMode: Boolean, var isSelected: Boolean) : Comparable<VideoModel> {
    override fun compareTo(other: VideoModel) = videoName.compareTo(other.videoName)
}
