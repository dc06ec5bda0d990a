/*
 * Shows the formats and download links for one EPG entry and acts on a tapped link. onCreateView
 * reads the EPG id and download type from the arguments. It builds a FormatAdapter whose first
 * callback downloads or streams by that type and whose second copies the link, then hands the id
 * to ShowViewModel. Updates to items or links from that view model only redraw the whole list.
 * Each link action launches on GlobalScope and switches to the main thread to start an activity or
 * write the clipboard.
 */
package com.eltaza.otrapp2.fragments

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltaza.otrapp2.R
import com.eltaza.otrapp2.database.entities.DownloadLink
import com.eltaza.otrapp2.database.entities.FormatItem
import com.eltaza.otrapp2.database.viewmodels.AppViewModel
import com.eltaza.otrapp2.database.viewmodels.EpgViewModel
import com.eltaza.otrapp2.database.viewmodels.ShowViewModel
import com.eltaza.otrapp2.databinding.FragmentCostBinding
import com.eltaza.otrapp2.ui.adapters.FormatAdapter
import com.eltaza.otrapp2.util.DownloadType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import kotlin.coroutines.CoroutineContext

class CostFragment : Fragment(), CoroutineScope {

    private lateinit var binding: FragmentCostBinding

    private lateinit var adapter: FormatAdapter

    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Backs the coroutineContext that CoroutineScope requires; the link actions below launch on
     * GlobalScope, not on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val appViewModel: AppViewModel by sharedViewModel()
    private val showViewModel: ShowViewModel by viewModel()
    private val epgViewModel: EpgViewModel by viewModel()

    /**
     * Set from the arguments each time the view is created, and read by the adapter's first
     * callback at the moment of the tap.
     */
    private var downloadType: DownloadType = DownloadType.DOWNLOAD

    override fun onResume() {
        super.onResume()
        appViewModel.setTitle(getString(R.string.cost))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing arguments bundle gives id 0.
        val epgId = arguments?.getLong("EPG_ID") ?: 0
        // The stored int is an index into DownloadType.values(); with no bundle or no key the
        // DOWNLOAD ordinal is used, and an index outside the enum's range throws.
        downloadType = DownloadType.values()[arguments?.getInt("DOWNLOAD_TYPE", DownloadType.DOWNLOAD.ordinal)
                ?: DownloadType.DOWNLOAD.ordinal]

        adapter = FormatAdapter({ item, link ->
            if (downloadType == DownloadType.DOWNLOAD) downloadLink(item, link) else streamLink(item, link)
        }, { item, link ->
            copyLink(item, link)
        })
        linearLayoutManager = LinearLayoutManager(requireContext())

        binding = FragmentCostBinding.inflate(inflater, container, false).apply {
            // Lets LiveData bound in the layout follow the view's lifecycle rather than the
            // fragment's.
            this.lifecycleOwner = viewLifecycleOwner
            formats.adapter = adapter
            formats.layoutManager = linearLayoutManager
            formats.setHasFixedSize(true)
        }

        showViewModel.setId(epgId)
        // Neither observer passes the emitted value to the adapter; each change just redraws every
        // row.
        showViewModel.getItems().observe(viewLifecycleOwner, Observer {
            adapter.notifyDataSetChanged()
        })
        showViewModel.getLinks().observe(viewLifecycleOwner, Observer {
            adapter.notifyDataSetChanged()
        })
        return binding.root
    }

    // Puts the link on the clipboard, labelled with the title of the show
    private fun copyLinkToClipboard(item: FormatItem, link: DownloadLink) {
        // The clip label uses the current show title; if the items LiveData has no value yet, the
        // label reads "OTR: null".
        val clipboard = requireContext().getSystemService("clipboard") as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData(
                "OTR: " + showViewModel.getItems().value?.title,
                arrayOf(ClipDescription.MIMETYPE_TEXT_URILIST),
                ClipData.Item(Uri.parse(link.url))
            )
        )
    }

    /**
     * Opens the URL in any app that handles a view intent for it.
     */
    fun openLink(item: FormatItem, link: DownloadLink): Job = GlobalScope.launch {
        withContext(Dispatchers.Main) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url)))
        }
    }

    /**
     * Sends the URL as plain text through a system chooser with no title.
     */
    fun shareLink(item: FormatItem, link: DownloadLink): Job = GlobalScope.launch {
        withContext(Dispatchers.Main) {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link.url)
            startActivity(Intent.createChooser(intent, null))
        }
    }

    /**
     * Asks for an app that plays any video subtype at the URL; if none is installed, the tap does
     * nothing.
     */
    fun streamLink(item: FormatItem, link: DownloadLink): Job = GlobalScope.launch {
        withContext(Dispatchers.Main) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link.url), "video/*"))
            } catch (e: ActivityNotFoundException) {
                // No installed app plays this link.
            }
        }
    }

    private fun copyLink(item: FormatItem, link: DownloadLink): Job = GlobalScope.launch {
        withContext(Dispatchers.Main) {
            copyLinkToClipboard(item, link)
        }
    }

    /**
     * Like streamLink, but with the generic binary type application/octet-stream; if no app
     * accepts it, nothing happens.
     */
    private fun downloadLink(item: FormatItem, link: DownloadLink): Job = GlobalScope.launch {
        withContext(Dispatchers.Main) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link.url), "application/octet-stream"))
            } catch (e: ActivityNotFoundException) {
                // No installed app accepts this file.
            }
        }
    }
}
