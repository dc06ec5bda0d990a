/*
 * Shows the downloads in a grid whose column count comes from Utils.getGridColumns, filled by
 * observing the download view model's list and given swipe handling through an ItemTouchHelper.
 * The enter transition is postponed at view creation and started 100 ms later. A click on a card
 * reads the EPG item, download request and position stored as tags on the view, saves the
 * position, and navigates to the show screen with the screenshot as a shared element. Each resume
 * sets the shared app title.
 */
package com.eltaza.otrapp2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.postDelayed
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.FragmentNavigatorExtras
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.transition.TransitionInflater
import com.eltaza.otrapp2.R
import com.eltaza.otrapp2.database.entities.DownloadRequest
import com.eltaza.otrapp2.database.entities.EpgItem
import com.eltaza.otrapp2.database.viewmodels.AppViewModel
import com.eltaza.otrapp2.database.viewmodels.DownloadViewModel
import com.eltaza.otrapp2.database.viewmodels.EpgViewModel
import com.eltaza.otrapp2.databinding.FragmentDownloadsBinding
import com.eltaza.otrapp2.recyclerview.adapters.DownloadsAdapter
import com.eltaza.otrapp2.recyclerview.callbacks.SwipeCallback
import com.eltaza.otrapp2.utils.PrefsStore
import com.eltaza.otrapp2.utils.Utils
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class DownloadsFragment : Fragment(), View.OnClickListener {

  private val epgViewModel by viewModel<EpgViewModel>()
  val downloadViewModel by viewModel<DownloadViewModel>()
  private val appViewModel by sharedViewModel<AppViewModel>()

  private lateinit var adapter: DownloadsAdapter

  private lateinit var binding: FragmentDownloadsBinding
  private lateinit var gridLayoutManager: GridLayoutManager

  private var isFirstLoad = true

  override fun onResume() {
    super.onResume()
    appViewModel.setTitle(getString(R.string.downloads))
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    binding = FragmentDownloadsBinding.inflate(inflater, container, false)
    // The fragment itself is passed as the click listener, so card clicks land in onClick below.
    adapter = DownloadsAdapter(epgViewModel, this)
    gridLayoutManager = GridLayoutManager(requireContext(), Utils.getGridColumns(requireContext()))

    binding.apply {
      lifecycleOwner = viewLifecycleOwner
      list.adapter = adapter
      list.layoutManager = gridLayoutManager
      // Tells the RecyclerView that item changes never resize the list itself, so it can skip a
      // full re-layout.
      list.setHasFixedSize(true)

      val touchHelper = ItemTouchHelper(SwipeCallback(requireContext(), onSwipe = SwipeHandler(this@DownloadsFragment)))
      touchHelper.attachToRecyclerView(binding.list)
    }

    // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so a
    // recreated view does not get a second observer.
    downloadViewModel.downloads.observe(viewLifecycleOwner, DownloadsObserver(this))

    enterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.move)
    setEnterSharedElementCallback(EnterCallback(this))
    // Postponing and then starting after a 100 ms delay gives the grid a moment to lay out before
    // the move transition runs.
    postponeEnterTransition()
    binding.root.postDelayed(100) { startPostponedEnterTransition() }

    return binding.root
  }

  override fun onClick(v: View?) {
    v?.apply {
      // The clicked view must carry all three tags with these types, or the casts throw.
      val epgItem = getTag(R.id.tag_epgItem) as EpgItem
      val downloadRequest = getTag(R.id.tag_downloadRequest) as DownloadRequest
      val clickedPosition = getTag(R.id.tag_position) as Int
      epgViewModel.setPosition(clickedPosition)
      // The position goes under a key of its own for this screen, apart from the one shared
      // through epgViewModel.setPosition.
      PrefsStore.putInt(requireContext(), "CLICKED-STATION-POSITION-downloads", clickedPosition)

      val image = findViewById<ImageView>(R.id.screenshot)

      // The screenshot must have a transition name, since the non-null assertion throws otherwise;
      // whether it is visible is passed on so the next screen knows if the image was shown.
      findNavController().navigate(
          R.id.showFragment,
          bundleOf("EPG_ID" to epgItem.epgId, "SCREENSHOT_VISIBLE" to (image.visibility == View.VISIBLE)),
          null,
          FragmentNavigatorExtras(image to ViewCompat.getTransitionName(image)!!)
      )
    }
  }
}
