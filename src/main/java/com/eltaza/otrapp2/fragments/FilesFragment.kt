/*
 * Lists the regular files in the "dls" folder under the app's file directory and lets the user
 * delete, process, open or share them. Coroutines run on the main dispatcher, and the scope is
 * cancelled in onDestroy. The fragment registers with EventBus on resume and unregisters on
 * destroy, so a DecoderStatusEvent that arrives while it is alive, even when paused, refreshes the
 * list and resets the adapter's status helper. The folder is listed again after each delete and on
 * each view creation.
 */
package com.eltaza.otrapp2.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.eltaza.otrapp2.R
import com.eltaza.otrapp2.database.viewmodels.AppViewModel
import com.eltaza.otrapp2.databinding.FragmentFilesBinding
import com.eltaza.otrapp2.events.DecoderStatusEvent
import com.eltaza.otrapp2.recyclerview.adapters.FilesAdapter
import com.eltaza.otrapp2.utils.Utils
import com.eltaza.otrapp2.utils.getFileDir
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FilesFragment : Fragment(), View.OnClickListener, ClickHandler, CoroutineScope by CoroutineScope(Dispatchers.Main) {

  private val appViewModel by sharedViewModel<AppViewModel>()

  /**
   * Built with the fragment itself, which serves as its View.OnClickListener and ClickHandler.
   */
  private val adapter = FilesAdapter(this)

  private lateinit var binding: FragmentFilesBinding
  private lateinit var gridLayoutManager: GridLayoutManager

  override fun onDestroy() {
    super.onDestroy()
    // Cancels the scope, so any openFile coroutine still pending is dropped with the fragment.
    cancel()
    EventBus.getDefault().apply {
      if (isRegistered(this@FilesFragment)) {
        unregister(this@FilesFragment)
      }
    }
  }

  override fun onResume() {
    super.onResume()
    appViewModel.setTitle(getString(R.string.files))
    EventBus.getDefault().apply {
      // onResume runs on every return to the screen, and EventBus refuses a second registration of
      // the same subscriber, so the check is needed.
      if (!isRegistered(this@FilesFragment)) {
        register(this@FilesFragment)
      }
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    binding = FragmentFilesBinding.inflate(inflater, container, false)
    gridLayoutManager = GridLayoutManager(requireContext(), Utils.getGridColumns(requireContext()))

    binding.apply {
      lifecycleOwner = viewLifecycleOwner
      list.adapter = adapter
      list.layoutManager = gridLayoutManager
      list.setHasFixedSize(true)
    }

    refreshFiles()

    return binding.root
  }

  override fun onClick(v: View?) {
    v?.apply {
      // Buttons inside a card may lack the tag, so it falls back to the view two levels up, which
      // holds the card's file.
      val file = getTag(R.id.tag_file) ?: ((parent.parent as ViewGroup).getTag(R.id.tag_file))
      val sure = file as File
      if (id == R.id.delete) {
        sure.delete()
        refreshFiles()
      } else {
        // Files that pass isProcessable(true) go to openFile in a coroutine on the main
        // dispatcher; all others are viewed or shared through another app.
        if (sure.isProcessable(true)) {
          launch { openFile(this@apply, sure, this@FilesFragment) }
        } else {
          // The extension is the text after the last dot, so "show.mp4" gives "video/mp4"; an
          // unknown type becomes "", which matches neither check below and leads to the share
          // chooser.
          var mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sure.name.substringAfterLast("."))
          if (mimeType.isNullOrEmpty()) {
            mimeType = ""
          }

          val intent = if (mimeType.contains("video") || mimeType.contains("audio")) {
            Intent(Intent.ACTION_VIEW)
              .setDataAndType(FileProvider.getUriForFile(requireContext(), "com.eltaza.otrapp2.file.provider", sure), mimeType)
          } else {
            val uri = FileProvider.getUriForFile(requireContext(),
                "com.eltaza.otrapp2.file.provider",
                sure)
            ShareCompat.IntentBuilder.from(requireActivity()).apply {
              setType(mimeType)
              this.intent.putExtra(Intent.EXTRA_SUBJECT, sure.name)
              setStream(uri)
              setChooserTitle(getString(R.string.share_x, sure.name))
            }.createChooserIntent()
          }
          try {
            // The read-grant flag lets the receiving app read the FileProvider content URI.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
          } catch (e: ActivityNotFoundException) {
            // No installed app can open this type.
          }
        }
      }
    }
  }

  private fun refreshFiles() {
    with(File(requireContext().getFileDir(), "dls")) {
      mkdirs()
      val files = ArrayList<File>()
      val tmp = listFiles().asIterable()
      for (f in tmp) {
        // Only regular files are listed; subfolders are skipped.
        if (f.isFile) {
          files.add(f)
        }
      }

      // The error view stands in for the list when the folder has no files.
      if (files.isNotEmpty()) {
        binding.error.visibility = View.GONE
      } else {
        binding.error.visibility = View.VISIBLE
      }

      adapter.setItems(files)
    }
  }

  /**
   * Delivered on the main thread because the handler touches views and the adapter.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onDecoderStatusChanged(event: DecoderStatusEvent) {
    refreshFiles()
    adapter.statusHelper.reset()
  }
}
