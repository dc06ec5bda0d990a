/*
 * Shows recorded items in a swipeable grid and reloads them from EpgViewModel each time the
 * fragment resumes. onCreateView wires up the adapter and grid, an ItemTouchHelper that reports to
 * RecordingSwipeHandler, and RecordingsObserver on epgViewModel.recordings, then postpones the
 * enter transition. Loading runs in a coroutine on the main dispatcher. It starts in onResume and
 * is cancelled in onPause, so a load still pending when the fragment pauses is dropped. Taps go
 * through onClick, which stores the position under a recordings-specific key and opens the detail
 * screen with the screenshot as the shared element.
 */
package com.eltaza.otrapp2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.FragmentNavigatorExtras
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.transition.TransitionInflater
import b.A.xa
import c.f.a.b.a.RecordingsAdapter
import c.f.a.b.b.SwipeCallback
import c.f.a.c.f.AppViewModel
import c.f.a.c.f.EpgViewModel
import c.f.a.d.FragmentRecordingsBinding
import c.f.a.g.ClickHandler
import c.f.a.g.PosterListener
import c.f.a.g.RecordedPosterTask
import c.f.a.g.RecordingSwipeHandler
import c.f.a.g.RecordingsObserver
import c.f.a.k.AppUtils
import c.f.a.k.PrefsStore
import com.eltaza.otrapp2.R
import com.eltaza.otrapp2.database.entities.EpgItem
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class RecordedFragment : Fragment(), View.OnClickListener, ClickHandler,
    CoroutineScope {

    /**
     * Coroutines launched from this fragment use this context, which comes from the
     * main-dispatcher scope below, so launch in onResume runs loadRecordings on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * This scope is not tied to the fragment lifecycle. cancelChildren in onPause stops its jobs
     * but leaves the scope's own Job active, so the next launch in onResume still starts.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val epgViewModel by viewModel<EpgViewModel>()
    private val appViewModel by sharedViewModel<AppViewModel>()
    private val adapter = RecordingsAdapter(this)

    private var currentItem = EpgItem()
    private lateinit var binding: FragmentRecordingsBinding
    private lateinit var gridLayoutManager: GridLayoutManager
    var initialized = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentRecordingsBinding.inflate(
            inflater, container, false
        )

        // Initialize layout manager
        val spanCount = AppUtils.getSpanCount(requireContext())
        gridLayoutManager = GridLayoutManager(requireContext(), spanCount)

        binding.run {
            lifecycleOwner = viewLifecycleOwner
            list.adapter = adapter
            list.layoutManager = gridLayoutManager
            list.setHasFixedSize(true)
        }

        // Swipes on the list go to SwipeCallback, whose listener is a RecordingSwipeHandler that
        // wraps this fragment.
        ItemTouchHelper(
                SwipeCallback(
                        requireContext(),
                        listener = RecordingSwipeHandler(this)
                )
        ).attachToRecyclerView(binding.list)

        epgViewModel.recordings.observe(
                viewLifecycleOwner,
                RecordingsObserver(this)
        )

        TransitionInflater.from(requireContext())
            .inflateTransition(R.transition.move).let {
                enterTransition = it
            }

        // Uses PosterListener here rather than the listener the highlights screen uses. The
        // entrance stays postponed until startPostponedEnterTransition is called.
        sharedElementEnterTransition = PosterListener(this)
        postponeEnterTransition()

        xa.a(
            binding.root,
            100,
            RecordedPosterTask(this)
        )

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        appViewModel.setTitle(getString(R.string.recordings))
        // Runs on every resume, so coming back from the detail screen loads the recordings again.
        launch { loadRecordings() }
    }

    override fun onPause() {
        // Pending loads are dropped here; onResume starts a new one.
        scope.coroutineContext.cancelChildren()
        super.onPause()
    }

    private suspend fun loadRecordings() {
        val main = this@RecordedFragment
        // initialize and notify changes
        val rows = epgViewModel.getRecordings()
        // initialized starts as true and becomes false once rows have been obtained, before the
        // adapter receives them; later loads leave it false.
        initialized = false
        // The adapter receives the fragment together with the rows.
        adapter.setDataset(rows, main)
    }

    override fun onClick(view: View?) {
        view?.let {v->
            val item = v.tag as EpgItem
            val position = v.getTag(R.id.tag_position) as Int

            epgViewModel.select(position)

            // Save last clicked item position
            PrefsStore.putInt(
                    requireContext(), "CLICKED-STATION-POSITION-recordings",
                    position
            )
            val iv = v.findViewById<ImageView>(R.id.screenshot)
            // The !! throws before navigation if the screenshot has no transition name.
            // SCREENSHOT_VISIBLE passes on whether the screenshot was visible in this list.
            findNavController().navigate(
                    R.id.showFragment,
                    bundleOf(
                            "EPG_ID" to item.epgId,
                            "SCREENSHOT_VISIBLE" to (iv.visibility == View.VISIBLE)
                    ),
                    null,
                    FragmentNavigatorExtras(
                            iv to ViewCompat.getTransitionName(iv)!!
                    )
            )
        }
    }
}
