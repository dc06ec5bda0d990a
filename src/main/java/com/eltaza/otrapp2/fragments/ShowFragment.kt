/*
 * Shows the details of one programme entry, chosen by the EPG_ID argument, and keeps two toolbars
 * in step with it: one for acting on the show and one for its download. onCreateView wires the
 * view models' live data to observer classes, the menus to click listeners and a cast state
 * listener to the shared cast context, and onDestroyView removes that listener again.
 * updateShowMenu picks the visible entries from the show's start and end times, the cast state,
 * any existing download and the known formats. updateDownloadMenu does the same from the
 * download's numeric state. Menu actions either open the cost screen with a download type or start
 * outside activities, and when those return, the download menu is refreshed.
 */
package com.eltaza.otrapp2.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.transition.TransitionInflater
import b.A.xa
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.eltaza.otrapp2.R
import com.eltaza.otrapp2.database.entities.DownloadItem
import com.eltaza.otrapp2.database.entities.EpgItem
import com.eltaza.otrapp2.database.viewmodels.AccountViewModel
import com.eltaza.otrapp2.database.viewmodels.AppViewModel
import com.eltaza.otrapp2.database.viewmodels.DownloadViewModel
import com.eltaza.otrapp2.database.viewmodels.EpgViewModel
import com.eltaza.otrapp2.database.viewmodels.ShowViewModel
import com.eltaza.otrapp2.databinding.FragmentShowBinding
import com.eltaza.otrapp2.utils.AppUtils
import com.eltaza.otrapp2.utils.DownloadType
import com.eltaza.otrapp2.utils.launchWithAccount
import com.eltaza.otrapp2.utils.log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * This fragment displays all information about a specific show.
 *
 */

class ShowFragment : Fragment(), Toolbar.OnMenuItemClickListener, CoroutineScope
{
    // Every coroutine this fragment launches runs on the main thread, so the launch helpers at the
    // end may touch views directly.
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    override val coroutineContext get() = scope.coroutineContext

    /// The associated binding object
    private lateinit var binding: FragmentShowBinding
    /// The shared cast context
    private lateinit var castContext : CastContext
    /// The cast listener added for the current view, removed with it
    private lateinit var castListener : ShowCastListener

    /// The view model for the show ui
    private val showViewModel: ShowViewModel by viewModel()

    /// The view model for the shows
    private val epgViewModel: EpgViewModel by viewModel()

    /// The view model for the application data
    private val appViewModel: AppViewModel by sharedViewModel()

    /// The view model for the downloads
    private val downloadViewModel: DownloadViewModel by sharedViewModel()

    /// The view model for the user account
    private val accountViewModel: AccountViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        arguments?.getBoolean("SCREENSHOT_VISIBLE")
        // Missing arguments fall back to id 0, which is still passed on to the view model and to
        // both button listeners.
        val epgId = arguments?.getLong("EPG_ID") ?: 0L

        // The listener created here is the one onDestroyView removes, so each created view
        // registers exactly one listener and drops it again.
        castContext = CastContext.getSharedInstance(requireContext())
        castListener = ShowCastListener(this@ShowFragment)
        castContext.a(castListener)

        // Inflate the layout for this fragment
        binding = FragmentShowBinding.inflate(inflater, container, false).apply {
            lifecycleOwner = viewLifecycleOwner
        }

        // Initialization of view models and it's observers
        showViewModel.loadEpgItem(epgId)
        // All three observers are tied to the view lifecycle, so they stop delivering once the
        // view is destroyed, even while the fragment itself lives on.
        showViewModel.formats.observe(viewLifecycleOwner, ShowFormatsObserver(this))
        showViewModel.epgItem.observe(viewLifecycleOwner, ShowEpgItemObserver(this))
        downloadViewModel.downloadItem.observe(viewLifecycleOwner, ShowDownloadObserver(this))

        // Initialization of the download menu
        binding.downloadToolbar.inflateMenu(R.menu.download_options)
        // The download toolbar gets its own listener object, while the show toolbar below routes
        // its clicks to onMenuItemClick in this class.
        binding.downloadToolbar.setOnMenuItemClickListener(ShowDownloadMenuListener(this@ShowFragment))

        // Initialization of show menu
        binding.showToolbar.inflateMenu(R.menu.show)
        binding.showToolbar.setOnMenuItemClickListener(this)

        // Initialization of floating action buttons
        binding.showRemindFab.setOnClickListener(ShowRemindClickListener(this@ShowFragment, epgId))
        binding.showFave.setOnClickListener(ShowFaveClickListener(this@ShowFragment, epgId))

        // Provide bindings with XML file
        binding.apply {
            lifecycleOwner = viewLifecycleOwner
            // Setting vm exposes the show view model to the layout's binding expressions, and
            // executePendingBindings applies them at once instead of on the next frame.
            vm = showViewModel
        }.executePendingBindings()

        // Initialization of transitions
        sharedElementEnterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.move).apply {
            // The enter transition is inflated from the move resource and carries its own
            // listener, so the end of the shared element animation can be handled separately.
            addListener(ShowTransitionListener(this@ShowFragment))
        }
        a(ShowTransitionCallback(this))
        ea()

        xa.a(binding.root, 1000L, ShowDelayedAction(this))

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Menu visibility depends on the clock and the cast state, both of which can change while
        // the fragment is paused, so it is recomputed on each resume once the show is loaded.
        showViewModel.epgItem.value?.apply { updateShowMenu(this) }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_record -> {
                // Recording only starts when a show is loaded, and the action runs through
                // launchWithAccount.
                showViewModel.epgItem.value?.let { showItem -> launchWithAccount(ShowRecordAction(showItem, this)) }
            }
            R.id.menu_download -> {
                // The cost screen receives the show id and the download type as its ordinal; with
                // no show loaded, the id entry is null. The watch and homeload entries below
                // follow the same pattern with other types.
                findNavController().navigate(R.id.costFragment, bundleOf(
                        "EPG_ID" to showViewModel.epgItem.value?.epgId,
                        "DOWNLOAD_TYPE" to DownloadType.DOWNLOAD.ordinal
                ), null, null)
            }
            R.id.menu_share -> {
                showViewModel.epgItem.value?.apply {
                    // Builds hashtags from the station and title, dropping whitespace and plus
                    // signs from the title; station "One" and title "Late Show+" give "#One
                    // #LateShow", and a blank station leaves a leading space before the title tag.
                    val eventFullName = (if (!station.isBlank()) "#$station" else "") +
                            (if (!programTitle.isBlank()) " #" + programTitle.replace(Regex("\\s|[+]"), "") else "")
                    Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_TEXT, getString(R.string.share_show, title, epgId.toString(), eventFullName))
                        type = "text/plain"
                        try {
                            // Request code 5 is only logged in onActivityResult, which handles
                            // every code the same way.
                            startActivityForResult(this, 5)
                        } catch (ane: ActivityNotFoundException) {
                            // A device with no app for plain text sharing only produces a log
                            // line; the menu stays as it was.
                            log("E::" + ane.toString())
                        }
                    }
                }
            }
            R.id.menu_watch -> {
                findNavController().navigate(R.id.costFragment, bundleOf(
                        "EPG_ID" to showViewModel.epgItem.value?.epgId,
                        "DOWNLOAD_TYPE" to DownloadType.STREAM.ordinal
                ), null, null)
            }
            R.id.menu_watch_now -> {
                showViewModel.epgItem.value?.apply {
                    // Without the companion app an empty intent is started
                    val launchIntent = activity?.packageManager
                            ?.getLaunchIntentForPackage("com.eltaza.SchoenerFernsehen3") ?: Intent()
                    // The station name travels as an extra, whether the intent came from the
                    // package manager or is the bare fallback.
                    launchIntent.putExtra("station", station)
                    try {
                        // A bare intent has no target, so starting it can throw
                        // ActivityNotFoundException, which is only logged here.
                        startActivityForResult(launchIntent, 10)
                    } catch (ane: ActivityNotFoundException) {
                        log("E::" + ane.toString())
                    }
                }
            }
            R.id.menu_imdb -> showViewModel.epgItem.value?.apply {
                try
                {
                    val packageHuge = "com.imdb.mobile"
                    // When the app is installed its own scheme is used, otherwise a web search;
                    // either way the query text is appended below.
                    val requestTypeString = if (AppUtils.isAppInstalled(requireContext(), packageHuge)) "imdb:///find?q=" else "https://www.imdb.de/find?q="

                    // The title is URL encoded so spaces and symbols survive in the query, for
                    // example "A & B" becomes "A+%26+B", followed by a fixed filter suffix.
                    val intentUri = Uri.parse(requestTypeString + URLEncoder.encode(title, "UTF-8") + "&s=tt")
                    Intent(Intent.ACTION_VIEW).apply {
                        data = intentUri
                        startActivityForResult(this, 9)
                    }
                }
                catch (ex: UnsupportedEncodingException)
                {
                    ex.printStackTrace()
                }
            }
            R.id.menu_watch_cast -> {
                // Navigation is posted as a main thread coroutine, so it runs after the current
                // click callback has returned.
                launch {
                    findNavController().navigate(R.id.costFragment, bundleOf(
                            "EPG_ID" to showViewModel.epgItem.value?.epgId,
                            "DOWNLOAD_TYPE" to DownloadType.STREAM.ordinal
                    ), null, null)
                }
            }
            R.id.menu_homeload -> {
                findNavController().navigate(R.id.costFragment, bundleOf(
                        "EPG_ID" to showViewModel.epgItem.value?.epgId,
                        "DOWNLOAD_TYPE" to DownloadType.HOMELOAD.ordinal
                ), null, null)
            }
        }
        // Every item returns false, including those handled above.
        return false
    }

    // A null download leaves the whole download area, including the progress bar, untouched.
    fun updateDownloadMenu(request: DownloadItem?) {
        if (request == null) return
        when (request.state) {
            // State 1 shows the percentage as text next to the bar, and offers only pause and
            // delete.
            1 -> {
                binding.apply {
                    progressText.visibility = View.VISIBLE
                    progress.visibility = View.VISIBLE
                    downloadToolbar.visibility = View.VISIBLE
                    progressText.text = getString(R.string.total_progress, "${request.percent}%")
                    val menu = downloadToolbar.menu
                    menu.findItem(R.id.menu_pause).isVisible = true
                    menu.findItem(R.id.menu_resume).isVisible = false
                    menu.findItem(R.id.menu_watch_cast).isVisible = false
                    menu.findItem(R.id.menu_watch).isVisible = false
                    menu.findItem(R.id.menu_open_new).isVisible = false
                    menu.findItem(R.id.menu_delete).isVisible = true
                    menu.findItem(R.id.menu_verify).isVisible = false
                    menu.findItem(R.id.menu_decode).isVisible = false
                }
            }
            2 -> {
                binding.apply {
                    progressText.visibility = View.VISIBLE
                    progress.visibility = View.GONE
                    downloadToolbar.visibility = View.VISIBLE
                    // State 2 shows the file name instead of a percentage and hides the progress
                    // bar.
                    progressText.text = request.path.name
                    filesize.text = xa.a(
                            request.size / 1024,
                            1
                    )
                    val menu = downloadToolbar.menu
                    menu.findItem(R.id.menu_pause).isVisible = false
                    menu.findItem(R.id.menu_resume).isVisible = false
                    menu.findItem(R.id.menu_delete).isVisible = true
                    // The companion file is the path with its last extension cut off, so
                    // "/d/a.b.c" checks "/d/a.b"; a name without a dot checks the path itself.
                    val decodedFile = File(request.path.absolutePath.substringBeforeLast("."))
                    // When xa.a holds for the path and no cut file exists, verify and decode are
                    // offered; otherwise the plain watch and open entries are shown.
                    val pathIsAccessible : Boolean = xa.a(request.path, true) && !decodedFile.exists()
                    when(pathIsAccessible) {
                        true -> {
                            menu.findItem(R.id.menu_watch_cast).isVisible = false
                            menu.findItem(R.id.menu_watch).isVisible = false
                            menu.findItem(R.id.menu_open_new).isVisible = false
                            menu.findItem(R.id.menu_verify).isVisible = true
                            menu.findItem(R.id.menu_decode).isVisible = true
                        }
                        else -> {
                            menu.findItem(R.id.menu_watch_cast).isVisible = false
                            menu.findItem(R.id.menu_watch).isVisible = true
                            menu.findItem(R.id.menu_open_new).isVisible = true
                            menu.findItem(R.id.menu_verify).isVisible = false
                            menu.findItem(R.id.menu_decode).isVisible = false
                        }
                    }
                }
            }
            // State 3 keeps the bar visible with the paused text and offers resume instead of
            // pause.
            3 -> {
                binding.apply {
                    progressText.visibility = View.VISIBLE
                    progress.visibility = View.VISIBLE
                    downloadToolbar.visibility = View.VISIBLE
                    progressText.text = getString(R.string.paused)
                    val menu = downloadToolbar.menu
                    menu.findItem(R.id.menu_pause).isVisible = false
                    menu.findItem(R.id.menu_resume).isVisible = true
                    menu.findItem(R.id.menu_watch_cast).isVisible = false
                    menu.findItem(R.id.menu_watch).isVisible = false
                    menu.findItem(R.id.menu_open_new).isVisible = false
                    menu.findItem(R.id.menu_delete).isVisible = true
                    menu.findItem(R.id.menu_verify).isVisible = false
                    menu.findItem(R.id.menu_decode).isVisible = false
                }
            }
            // States 6 and 7 share one layout with the queued text and the pause entry.
            6, 7 -> {
                binding.apply {
                    progressText.visibility = View.VISIBLE
                    progress.visibility = View.VISIBLE
                    downloadToolbar.visibility = View.VISIBLE
                    progressText.text = getString(R.string.queued)
                    val menu = downloadToolbar.menu
                    menu.findItem(R.id.menu_pause).isVisible = true
                    menu.findItem(R.id.menu_resume).isVisible = false
                    menu.findItem(R.id.menu_watch_cast).isVisible = false
                    menu.findItem(R.id.menu_watch).isVisible = false
                    menu.findItem(R.id.menu_open_new).isVisible = false
                    menu.findItem(R.id.menu_delete).isVisible = true
                    menu.findItem(R.id.menu_verify).isVisible = false
                    menu.findItem(R.id.menu_decode).isVisible = false
                }
            }
        }
        // The bar value is written for every non-null download, including states without a branch
        // above, whose toolbar entries keep their previous visibility.
        binding.progress.progress = request.progress
    }

    /// This function adjusts some of the different menu entries according to state
    /// and some other relations of the current show- and the current download-item
    fun updateShowMenu(showItem: EpgItem) {
        // Every entry is made visible first, because the rules below only hide entries and must
        // not inherit hiding from an earlier call.
        val menu: Menu = ( binding.showToolbar.menu ).apply {
            for (pos in 0 until size()) {
                getItem(pos).isVisible = true
            }
        }
        // The record entry's icon shows whether the show is already recorded, using the coloured
        // or black and white launcher image.
        menu.findItem(R.id.menu_record).setIcon(when {
            showItem.isRecorded -> R.drawable.ic_launcher
            else -> R.drawable.ic_launcher_bw
        })
        when {
            // A finished show is checked first, so it never reaches the running show branch even
            // though its start time has also passed.
            showItem.endTime.isPast() -> {
                xa.a(binding.screenshot, 0f)
                menu.findItem(R.id.menu_calendar).isVisible = false
                menu.findItem(R.id.menu_alarm).isVisible = false
                menu.findItem(R.id.menu_watch_now).isVisible = false
                // The context-free lookup may return null, and then the show is treated as not
                // casting and the cast entry is hidden.
                val sharedCastContext = CastContext.getSharedInstance()
                if (sharedCastContext != null && sharedCastContext.castState == CastState.CONNECTED) {
                    menu.findItem(R.id.menu_watch).isVisible = false
                } else {
                    menu.findItem(R.id.menu_watch_cast).isVisible = false
                }
                binding.downloadOptionsCard.visibility = View.VISIBLE
            }
            // A running show keeps only live viewing and the entries not hidden here, and hides
            // the download options card.
            showItem.startTime.isPast() -> {
                xa.a(binding.screenshot, 1f)
                menu.findItem(R.id.menu_download).isVisible = false
                menu.findItem(R.id.menu_calendar).isVisible = false
                menu.findItem(R.id.menu_alarm).isVisible = false
                menu.findItem(R.id.menu_watch_cast).isVisible = false
                menu.findItem(R.id.menu_watch).isVisible = false
                menu.findItem(R.id.menu_homeload).isVisible = false
                menu.findItem(R.id.menu_ftp).isVisible = false
                binding.downloadOptionsCard.visibility = View.GONE
            }
            else -> {
                xa.a(binding.screenshot, 1f)
                menu.findItem(R.id.menu_download).isVisible = false
                menu.findItem(R.id.menu_watch_now).isVisible = false
                menu.findItem(R.id.menu_watch_cast).isVisible = false
                menu.findItem(R.id.menu_watch).isVisible = false
                menu.findItem(R.id.menu_homeload).isVisible = false
                menu.findItem(R.id.menu_ftp).isVisible = false
                binding.downloadOptionsCard.visibility = View.GONE
            }
        }

        // An existing download hides the entries that would fetch or play the show again; this
        // works on the same menu object as above.
        if (downloadViewModel.downloadItem.value != null) {
            binding.showToolbar.menu.findItem(R.id.menu_watch).isVisible = false
            binding.showToolbar.menu.findItem(R.id.menu_watch_now).isVisible = false
            binding.showToolbar.menu.findItem(R.id.menu_download).isVisible = false
        }

        // Formats that are not yet loaded hide nothing, while a loaded empty list hides every way
        // to fetch or watch the show.
        showViewModel.formats.value?.apply {
            if (isEmpty()) {
                menu.findItem(R.id.menu_download).isVisible = false
                menu.findItem(R.id.menu_watch_now).isVisible = false
                menu.findItem(R.id.menu_watch_cast).isVisible = false
                menu.findItem(R.id.menu_watch).isVisible = false
            }
        }
    }

    // Every outside activity started here returns to this method, whatever its request code or
    // result.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        log("E::requestCode=$requestCode resultCode=$resultCode")

        ia()

        // We have to check here for a eventually started download
        launchDownloadCheck()
    }

    override fun onDestroyView() {
        // Removing the listener before the view goes keeps the shared cast context from calling
        // into a fragment whose binding belongs to a destroyed view.
        castContext.removeCastStateListener(castListener)
        super.onDestroyView()
    }

    /// Refreshes the show menu with the current show item
    fun launchShowMenuUpdate() = launch {
        // Nothing happens until the show has loaded.
        showViewModel.epgItem.value?.let { updateShowMenu(it) }
    }

    /// Refreshes the download menu with the current download item
    fun launchDownloadCheck() = launch {
        // The current download value may be null, and updateDownloadMenu then returns without any
        // change.
        updateDownloadMenu(downloadViewModel.downloadItem.value)
    }
}
