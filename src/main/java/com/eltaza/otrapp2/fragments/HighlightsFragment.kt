/*
 * Shows a grid of highlighted EPG items and opens the detail screen for a tapped item, with its
 * screenshot as the shared element. onCreateView builds the binding and grid, attaches the
 * adapter, and registers HighlightsObserver on epgViewModel.highlights for the view's lifetime. It
 * also postpones the enter transition and passes the root view to the poster task. A tap goes
 * through onClick, which records the selection in the view model and in preferences before
 * navigating. The title in the activity-shared view model is set again on every resume.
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
import androidx.transition.TransitionInflater
import b.A.xa
import c.f.a.b.a.HighlightsAdapter
import c.f.a.c.f.AppViewModel
import c.f.a.c.f.EpgViewModel
import c.f.a.d.FragmentHighlightsBinding
import c.f.a.g.ClickHandler
import c.f.a.g.HighlightsObserver
import c.f.a.g.PosterTask
import c.f.a.g.SharedElementListener
import c.f.a.k.AppUtils
import c.f.a.k.PrefsStore
import com.eltaza.otrapp2.R
import com.eltaza.otrapp2.database.entities.EpgItem
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.ArrayList

class HighlightsFragment : Fragment(), View.OnClickListener, ClickHandler {

    /**
     * viewModel gives this fragment its own EpgViewModel, while sharedViewModel returns the one
     * scoped to the host activity, so the title set on it is seen outside this fragment.
     */
    private val epgViewModel by viewModel<EpgViewModel>()
    private val appViewModel by sharedViewModel<AppViewModel>()
    /**
     * Created once per fragment instance with this fragment as its click target, then attached
     * again to each new view in onCreateView.
     */
    private val adapter = HighlightsAdapter(this)

    private lateinit var binding: FragmentHighlightsBinding
    private lateinit var gridLayoutManager: GridLayoutManager
    var initialized = true
    private var rows = ArrayList<Pair<String, List<EpgItem>>>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentHighlightsBinding.inflate(inflater, container, false)

        // Initialize layout manager
        val spanCount = AppUtils.getSpanCount(requireContext())
        // The span count is computed again on every view creation, so a view rebuilt after a
        // configuration change gets a new value.
        gridLayoutManager = GridLayoutManager(requireContext(), spanCount)

        binding.run {
            lifecycleOwner = viewLifecycleOwner
            list.adapter = adapter
            list.layoutManager = gridLayoutManager
            list.setHasFixedSize(true)
        }

        epgViewModel.highlights.observe(
                viewLifecycleOwner,
                HighlightsObserver(this)
        )

        TransitionInflater.from(requireContext())
                .inflateTransition(R.transition.move).let {
                    enterTransition = it
                }

        sharedElementEnterTransition = SharedElementListener(this)
        // The enter transition waits until startPostponedEnterTransition is called, so the
        // fragment's entrance does not play until something makes that call.
        postponeEnterTransition()
        xa.a(binding.root, 100, PosterTask(this))
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        appViewModel.setTitle(getString(R.string.highlights))
    }

    override fun onClick(view: View?) {
        view?.let { v ->
            val item = v.tag as EpgItem
            val position = v.getTag(R.id.tag_position) as Int
            epgViewModel.select(position)

            // Save last clicked item position
            PrefsStore.putInt(
                    requireContext(), "CLICKED-STATION-POSITION-highlights",
                    position
            )
            val iv = v.findViewById<ImageView>(R.id.screenshot)
            // The screenshot view must have a transition name or the !! throws before navigating.
            // The flag tells the detail screen whether the screenshot was visible here.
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
