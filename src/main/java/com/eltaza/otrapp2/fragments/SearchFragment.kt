/*
 * Lets the user search EPG items, showing the results in a grid and opening the detail screen for
 * a tapped result. The view model is bound into the layout, SearchWatcher reacts to edits in the
 * search field, and SearchObserver receives epgViewModel.results. One FUTURE search is issued per
 * view creation, so results are requested before any typing. onClick selects the item and
 * navigates with the screenshot as the shared element, without saving the position to preferences.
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
import c.f.a.b.a.SearchAdapter
import c.f.a.c.f.AccountViewModel
import c.f.a.c.f.AppViewModel
import c.f.a.c.f.EpgViewModel
import c.f.a.d.FragmentSearchBinding
import c.f.a.g.SearchObserver
import c.f.a.g.SearchPosterListener
import c.f.a.g.SearchPosterTask
import c.f.a.g.SearchWatcher
import c.f.a.k.AppUtils
import com.eltaza.otrapp2.R
import com.eltaza.otrapp2.database.entities.EpgItem
import c.f.a.i.SearchQuery
import c.f.a.i.SearchType
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class SearchFragment : Fragment(), View.OnClickListener {

    private val appViewModel by sharedViewModel<AppViewModel>()
    private val accountViewModel by viewModel<AccountViewModel>()
    private val epgViewModel by viewModel<EpgViewModel>()
    private lateinit var binding: FragmentSearchBinding
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Created once per fragment instance and attached again to each new view's list.
     */
    private val adapter = SearchAdapter(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentSearchBinding.inflate(
                inflater, container, false
        )

        // Initialize layout manager
        val spanCount = AppUtils.getSpanCount(requireContext())
        gridLayoutManager = GridLayoutManager(
                requireContext(), spanCount
        )

        binding.run {
            // Qualified with this@SearchFragment because inside run the bare name refers to the
            // binding's own epgViewModel property; the assignment lets the layout read the view
            // model directly.
            epgViewModel = this@SearchFragment.epgViewModel
            lifecycleOwner = viewLifecycleOwner
            list.adapter = adapter
            list.layoutManager = gridLayoutManager
            list.setHasFixedSize(true)
        }

        // A new watcher is added on each view creation, since the binding and its search field are
        // rebuilt with the view.
        binding.search.addTextChangedListener(SearchWatcher(this))

        epgViewModel.results.observe(viewLifecycleOwner, SearchObserver(this))
        // Issued on every onCreateView, so each rebuilt view requests FUTURE results again.
        epgViewModel.search(SearchQuery("", type = SearchType.FUTURE))

        TransitionInflater.from(requireContext())
            .inflateTransition(R.transition.move).let {
                    enterTransition = it
            }

        sharedElementEnterTransition = SearchPosterListener(this)
        postponeEnterTransition()
        // Here the list, not the root view, is passed together with SearchPosterTask.
        xa.a(
                binding.list,
                100,
                SearchPosterTask(this)
        )
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        appViewModel.setTitle(getString(R.string.search))
    }

    override fun onClick(view: View?) {
        view?.let { v ->
            val item = v.tag as EpgItem
            val position = v.getTag(R.id.tag_position) as Int

            epgViewModel.select(position)

            val iv = v.findViewById<ImageView>(R.id.screenshot)
            // The screenshot must carry a transition name or the !! throws before navigating. The
            // visibility flag tells the detail screen whether a screenshot was shown.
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
