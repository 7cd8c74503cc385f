/*
 * Opens or reuses one video details fragment kept under the tag "VideoDetails" in the calling
 * activity's support fragment manager. A context that is not an AppCompatActivity makes the call
 * do nothing; an existing fragment is reconfigured in place instead of being shown again.
 */
package com.pelmerel.robocarpoli

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

class VideoDetails {
	companion object {
		private const val TAG: String = "VideoDetails"

		fun open(
			context: Context?,
			videoKey: String,
			language: String?,
			onCloseListener: VideoDetailsFragment.OnCloseListener? = null
		) {
			// Fragment Manager 가져오기
			val activity = context as? AppCompatActivity
			val fragmentManager: FragmentManager? = activity?.supportFragmentManager

			// 기존 Fragment 가져오기
			if (fragmentManager != null) {
				val existingFragment: VideoDetailsFragment? = fragmentManager.findFragmentByTag("VideoDetails") as? VideoDetailsFragment

				if (existingFragment != null) {
					// 기존 Fragment가 있다면, videoKey와 language를 변경
					if (existingFragment.isAdded && (existingFragment.videoKey != videoKey || existingFragment.language != language)) {
						Log.d(TAG, "이미 있는 Fragment : " + existingFragment.videoKey)
						existingFragment.videoKey = videoKey
						existingFragment.language = language
						existingFragment.setOnCloseListener(onCloseListener)
						// configure runs after all fields are set so it reads the new key,
						// language and listener.
						existingFragment.configure()
					}
				} else {
					// 기존 Fragment가 없다면, 새로운 Fragment 생성
					val newFragment = VideoDetailsFragment()
					newFragment.videoKey = videoKey
					newFragment.language = language
					Log.d(TAG, "새로 생성한 Fragment : " + newFragment.videoKey)
					newFragment.setOnCloseListener(onCloseListener)
					newFragment.show(fragmentManager, "VideoDetails")
				}
			}
		}
	}
}
