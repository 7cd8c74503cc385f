/*
 * Hosts the settings screen: the activity sets up a toolbar whose up arrow finishes it and places
 * SettingsFragment, which inflates the preference tree from root_preferences. The fragment wires
 * click handlers for restoring purchases, the service closure dialog, deleting downloads and
 * deleting the cache, the last two behind a confirmation alert. While it exists it listens for
 * DownloadsUpdated notifications, and on every resume it rewrites the downloads preference's
 * summary with the download folder size and free storage. Confirming cache deletion also clears
 * Glide's disk cache in the background and restarts the app.
 */
package com.pelmerel.robocarpoli

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.bumptech.glide.Glide
import com.pelmerel.robocarpoli.closure.ClosureDialog
import com.pelmerel.roilab.assets.I18N
import com.pelmerel.roilab.assets.NotificationCenter
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync

class SettingsActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.settings_activity)
		SystemBarInsetsKt.applySystemBarInsets(this)

		// Replace rather than add, so a recreated activity does not end up holding two stacked
		// settings fragments.
		supportFragmentManager
			.beginTransaction()
			.replace(R.id.settings, SettingsFragment())
			.commit()

		val toolbar = findViewById<Toolbar>(R.id.settingsToolbar)

		setSupportActionBar(toolbar)
		supportActionBar?.apply {
			setDisplayHomeAsUpEnabled(true)
			setDisplayShowHomeEnabled(true)
			setTitle(R.string.settings)
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			// The toolbar's up arrow reports this id; finishing returns to the previous screen.
			android.R.id.home -> {
				finish()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	class SettingsFragment : PreferenceFragmentCompat() {
		/**
		 * Hands view models created through this fragment's default factory empty extras instead
		 * of the fragment's own.
		 */
		override fun getDefaultViewModelCreationExtras(): CreationExtras =
			CreationExtras.Empty

		override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
			setPreferencesFromResource(R.xml.root_preferences, rootKey)
		}

		override fun onCreate(savedInstanceState: Bundle?) {
			// PreferenceFragmentCompat runs onCreatePreferences inside super.onCreate, so the
			// findPreference calls below already see the inflated tree.
			super.onCreate(savedInstanceState)

			val restorePurchase = findPreference<Preference>("restore_purchase")
			restorePurchase?.apply {
				setOnPreferenceClickListener { onRestorePurchaseClick(this, this@SettingsFragment) }
			}

			findPreference<Preference>("service_closure")?.apply {
				setOnPreferenceClickListener { onServiceClosureClick(it, this@SettingsFragment) }
			}

			// Paired with the remove in onDestroy; the same handler object must be used for both
			// calls so the removal matches.
			NotificationCenter.getInstance().add(NotificationCenter.Name.DownloadsUpdated, updateHandler)
		}

		/**
		 * Recomputes only the size summary when downloads change; click listeners are left as set
		 * by updateStorageInfo.
		 */
		private val updateHandler = object : NotificationCenter.Runnable {
			override fun run(name: NotificationCenter.Name, obj: Any?) {
				updateSummary()
			}
		}

		override fun onDestroy() {
			super.onDestroy()

			NotificationCenter.getInstance().remove(NotificationCenter.Name.DownloadsUpdated, updateHandler)
		}

		override fun onResume() {
			super.onResume()

			// Refreshes on each return to the screen so sizes changed elsewhere show up.
			updateStorageInfo()
		}

		private fun updateStorageInfo() {
			updateSummary()

			findPreference<Preference>("delete_downloads")?.apply {
				onPreferenceClickListener = Preference.OnPreferenceClickListener {
					requireActivity().alert(I18N.strings["remove_all_confirm"]) {
						positiveButton(android.R.string.yes) { dialog -> confirmDeleteAllDownloads(dialog) }
						onCancelled { dialog -> dismissDialog(dialog) }
					}.show().getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.WHITE)

					true
				}
			}

			findPreference<Preference>("delete_cache")?.apply {
				onPreferenceClickListener = Preference.OnPreferenceClickListener {
					requireActivity().alert(I18N.strings["remove_cache_confirm"]) {
						// this@apply is the delete_cache preference; confirmDeleteCache uses it
						// for its context.
						positiveButton(android.R.string.yes) { dialog -> confirmDeleteCache(dialog, this@SettingsFragment, this@apply) }
						onCancelled { dialog -> dismissDialog(dialog) }
					}.show().getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.WHITE)

					true
				}
			}
		}

		private fun updateSummary() {
			val available = Storage.available
			// Files lying directly in the download directory are not counted, only its subfolders
			// and their contents.
			val albums = Storage.getFolderSize(PoliApp.instance.downloadContentDirectory)

			val downloadInfo = findPreference<Preference>("delete_downloads")
			if (downloadInfo != null) {
				val strFormat = getString(R.string.storage_info)
				// storage_info gets the used size first and the free space second, e.g. "1.5GB"
				// and "20GB".
				val str = String.format(strFormat, Storage.readable(albums), Storage.readable(available))
				downloadInfo.setSummary(str)
			}
		}

		companion object {
			private const val TAG = "SettingsFragment"

			@JvmStatic
			fun confirmDeleteCache(dialog: DialogInterface, fragment: androidx.fragment.app.Fragment, preference: Preference) {
				CacheManager.getInstance().deleteAll()
				I18N.resetUpdatedInfo()

				// Glide's disk cache must be cleared off the main thread, so it runs in the Anko
				// background block.
				doAsync { clearCacheAsync(preference, this) }

				val activity = fragment.activity
				// A detached fragment has no activity, and requireActivity would throw, so the
				// restart is skipped then.
				if (activity != null) {
					PoliApp.instance.restart(fragment.requireActivity())
				}
			}

			private fun clearCacheAsync(newValue: Preference, ctx: AnkoAsyncContext<*>) {
				Glide.get(newValue.context).clearDiskCache()
			}

			private fun confirmDeleteAllDownloads(dialog: DialogInterface) {
				PoliApp.instance.deleteAllDownloadedVideos()
			}

			private fun dismissDialog(dialog: DialogInterface) {
			}

			@JvmStatic
			fun onRestorePurchaseClick(preference: Preference, fragment: SettingsFragment): Boolean {
				// Disabling blocks repeated taps while the restore is in flight; the callback
				// turns it back on.
				if (preference.isEnabled) {
					preference.isEnabled = false
				}

				BillingManager.instance.loadPurchased {
					// Once the fragment is detached, requireActivity and getString would throw, so
					// no toast is shown and the enabled state is not touched.
					if (fragment.isAdded) {
						if (!preference.isEnabled) {
							preference.isEnabled = true
						}

						val message = when (it) {
							BillingManager.RestoreResult.VERIFIED -> R.string.closure_restore_verified
							BillingManager.RestoreResult.EMPTY -> R.string.closure_restore_empty
							BillingManager.RestoreResult.BUSY -> R.string.closure_restore_busy
							BillingManager.RestoreResult.CLOSED -> R.string.closure_restore_closed
							else -> R.string.closure_restore_failed
						}

						Toast.makeText(
							fragment.requireActivity(),
							fragment.getString(message),
							Toast.LENGTH_LONG,
						).show()
					}
				}

				// True marks the click as handled so the preference does no default action.
				return true
			}

			@JvmStatic
			fun onServiceClosureClick(preference: Preference, fragment: androidx.fragment.app.Fragment): Boolean {
				// The cast throws if the hosting activity is not an AppCompatActivity.
				ClosureDialog.show(fragment.requireActivity() as AppCompatActivity)

				return true
			}

			// The restore completion in onRestorePurchaseClick; returns Unit for its Function1 caller.
			@JvmStatic
			fun onRestoreResult(fragment: SettingsFragment, preference: Preference, result: BillingManager.RestoreResult): Any {
				if (fragment.isAdded) {
					if (!preference.isEnabled) {
						preference.isEnabled = true
					}

					val message = when (result) {
						BillingManager.RestoreResult.VERIFIED -> R.string.closure_restore_verified
						BillingManager.RestoreResult.EMPTY -> R.string.closure_restore_empty
						BillingManager.RestoreResult.BUSY -> R.string.closure_restore_busy
						BillingManager.RestoreResult.CLOSED -> R.string.closure_restore_closed
						else -> R.string.closure_restore_failed
					}

					Toast.makeText(
						fragment.requireActivity(),
						fragment.getString(message),
						Toast.LENGTH_LONG,
					).show()
				}
				return Unit
			}

			// The "delete_downloads" click listener of updateStorageInfo.
			@JvmStatic
			fun onDeleteDownloadsClick(preference: Preference, fragment: SettingsFragment): Boolean {
				fragment.requireActivity().alert(I18N.strings["remove_all_confirm"]) {
					positiveButton(android.R.string.yes) { dialog -> confirmDeleteAllDownloads(dialog) }
					onCancelled { dialog -> dismissDialog(dialog) }
				}.show().getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.WHITE)

				return true
			}

			// The "delete_cache" click listener of updateStorageInfo; preference is that preference.
			@JvmStatic
			fun onDeleteCacheClick(preference: Preference, fragment: SettingsFragment, clicked: Preference): Boolean {
				fragment.requireActivity().alert(I18N.strings["remove_cache_confirm"]) {
					// The preference, not clicked, is what confirmDeleteCache receives.
					positiveButton(android.R.string.yes) { dialog -> confirmDeleteCache(dialog, fragment, preference) }
					onCancelled { dialog -> dismissDialog(dialog) }
				}.show().getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.WHITE)

				return true
			}
		}
	}
}
