/*
 * Reports storage figures for the device's data partition through StatFs, sums directory sizes
 * recursively, and formats byte counts with 1024-based units. Each property read makes a fresh
 * StatFs query, so values reflect the moment of the call.
 */
package com.pelmerel.robocarpoli

import android.os.Environment
import android.os.StatFs
import java.io.File
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

object Storage {
	private const val TAG = "Storage"

	val usage: Float
		get() = available.toFloat() / total.toFloat()

	private val total: Long
		get() {
			val stat = StatFs(Environment.getDataDirectory().path)
			val bytesAvailable = stat.blockSizeLong * stat.blockCountLong

			return bytesAvailable
		}

	val available: Long
		get() {
			val stat = StatFs(Environment.getDataDirectory().path)
			val bytesAvailable = stat.blockSizeLong * stat.availableBlocksLong

			return bytesAvailable
		}

	fun getFolderSize(directory: File, ignoreBaseLevelFiles: Boolean = true, level: Int = 0): Long {
		var used = 0L

		if (directory.isDirectory) {
			// An unreadable directory yields null from listFiles and counts as 0 bytes.
			val files = directory.listFiles() ?: return used
			for (child in files) {
				if (child.isFile) {
					if (ignoreBaseLevelFiles == false || level > 0) {
						used += child.length()
					}
				} else if (child.isDirectory) {
					// A subdirectory adds its own entry size plus everything below it, and level
					// rises so its files are counted.
					used += child.length()
					used += getFolderSize(child, ignoreBaseLevelFiles, level + 1)
				}
			}
		}

		return used
	}

	/**
	 * 바이트를 사람이 읽기 쉬운 형태로 변환
	 *
	 * @param size 파일 크기 (바이트 단위)
	 * @return 변환된 문자열 (예: "1.5GB")
	 */
	fun readable(size: Long): String {
		val decimalFormat = DecimalFormat("#,##0.#")
		// Example: 1536 gives log10(1536)/log10(1024) ≈ 1.06, index 1, so 1536/1024 prints as
		// "1.5KB"; zero or negative sizes take the "0B" branch before index is used.
		val index = (log10(size.toDouble()) / log10(1024.0)).toInt()
		return when (size) {
			in 1..Long.MAX_VALUE -> decimalFormat.format(size / 1024.0.pow(index.toDouble())) + storageUnits[index]
			else -> "0B"
		}
	}

	private val storageUnits = arrayOf("B", "KB", "MB", "GB", "TB")
}
