/*
 * Sets the fragment's video info text to the video's state text for langCode when run.
 */
package com.pelmerel.robocarpoli

import com.pelmerel.roilab.assets.Video

// UI 업데이트를 위한 별도의 Runnable
class VideoDetailsInfoUpdater(
	private val fragment: VideoDetailsFragment,
	private val video: Video,
	private val langCode: String
) : Runnable {
	override fun run() {
		fragment.videoInfoText.text = video.getStateText(langCode)
	}
}
