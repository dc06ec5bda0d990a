/*
 * Shows upcoming EPG entries in a grid and opens a detail destination when one is tapped. Creating
 * the view inflates the binding, gives the list an EpgAdapter built with this fragment and a
 * GridLayoutManager, and starts observing the EpgViewModel's item list through EpgListObserver. It
 * also sets up the move transition and posts a DelayedRunnable to the root view with a 100 ms
 * delay. A click goes through onClick, which records the chosen position in both the view model
 * and PrefsStore and then navigates with the screenshot as a shared element.
 */
package com.eltaza.otrapp2.fragments

import a.a.a.a.a.v
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import b.A.ka
import b.A.xa
import b.g.j.o
import b.m.a.h_2
import com.eltaza.otrapp2.R
import com.eltaza.otrapp2.callbacks.ClickHandler
import com.eltaza.otrapp2.callbacks.DelayedRunnable
import com.eltaza.otrapp2.callbacks.EpgListObserver
import com.eltaza.otrapp2.callbacks.ViewModelOwnerFactory
import com.eltaza.otrapp2.callbacks.ViewTransitionListener
import com.eltaza.otrapp2.database.entities.EpgItem
import com.eltaza.otrapp2.database.viewmodels.AppViewModel
import com.eltaza.otrapp2.database.viewmodels.EpgViewModel
import com.eltaza.otrapp2.databinding.FragmentUpcomingBinding
import com.eltaza.otrapp2.ui.adapters.EpgAdapter
import com.eltaza.otrapp2.utils.AppUtils
import com.eltaza.otrapp2.utils.PrefsStore
import m.a.a.a.b.a_2
import m.d.b.c.b_2

class UpcomingFragment : h_2() ,
    View.OnClickListener, ClickHandler {
    private lateinit var binding: FragmentUpcomingBinding
    private lateinit var gridLayoutManager: GridLayoutManager
    private var epgItems = arrayListOf<EpgItem>()
    private val epgViewModel : EpgViewModel by a_2.a(this, EpgViewModel::class, null, null, null, b_2.b)
    // the app view model is resolved through the owner supplied by ViewModelOwnerFactory
    private val appViewModel : AppViewModel by a_2.a(this, AppViewModel::class, null, null, ViewModelOwnerFactory(this), b_2.b)
    private val adapter = EpgAdapter(this)

    private var firstLoad = true

    override fun P() {
        super.P()
    }

    override fun S() {
        super.S()
        // The title is pushed into the shared AppViewModel on each call, so the view model rather
        // than this fragment holds the action bar text.
        val title = this.a(R.string.upcoming)
        appViewModel.setActionBarTitle(title)
    }

    override fun a(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentUpcomingBinding.inflate(inflater, container, false)
        // The column count is read once from AppUtils.getSpanCount when the layout manager is
        // built, and this class never recomputes it.
        val spanCount = AppUtils.getSpanCount(ga())
        gridLayoutManager = GridLayoutManager(ga(),spanCount)
        binding.a(C())
        binding.list.adapter = this.adapter
        binding.list.layoutManager = this.gridLayoutManager
        // A fixed size lets RecyclerView skip re-measuring the list itself when the adapter
        // contents change.
        binding.list.setHasFixedSize(true)

        epgViewModel.getEpgItems().observe(C(), EpgListObserver(this))

        // transition inflated from R.transition.move
        val transition = ka(ga())
            .a(R.transition.move)
        a(transition)
        b(ViewTransitionListener(this))
        ea()
        // hands DelayedRunnable to the root view with a delay of 100 ms
        xa.a(binding.l
                            , 100
                            , DelayedRunnable(this))
        return binding.l
    }

    /**
     * A null view is ignored, so nothing is stored and no navigation happens.
     */
    override fun onClick(view: View?) {
        if (view != null) {
            // The clicked view must carry an EpgItem as its tag and an Int under
            // R.id.tag_position; if either tag is missing or has another type, these casts throw.
            val item = view.tag as EpgItem
            val position = view.getTag(R.id.tag_position) as Int
            epgViewModel.setSelectedPosition(position)
            // The position is stored in PrefsStore under a key ending in "upcoming", as well as in
            // the view model.
            PrefsStore.put(ga(),"CLICKED-STATION-POSITION-upcoming", position)
            val imageView = view.findViewById<ImageView>(R.id.screenshot)

            // The destination learns whether the screenshot was showing; for example, the flag is
            // false when the image view is GONE or INVISIBLE.
            val imageIsVisible = imageView.visibility == View.VISIBLE
            // Navigates to R.id.showFragment with EPG_ID and SCREENSHOT_VISIBLE as arguments and
            // the screenshot view as a shared element; the !! makes the click throw if the name
            // lookup for the image view returns null.
            v.a(this)
                .a(
                    R.id.showFragment, v.b(
                        "EPG_ID" to item.epgId,
                        "SCREENSHOT_VISIBLE" to imageIsVisible
                    )
                    , null
                    , v.a(Pair(imageView, o.q(imageView)!!))
                )
        }
    }
}
