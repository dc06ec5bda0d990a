/*
 * Lists decoder logs from a DecoderViewModel shared with the activity and adds a menu with a clear
 * action. onCreateView observes the logs, submits each new list to the adapter, scrolls to the top
 * and then wires up the RecyclerView. The adapter is built with this fragment as its handler, and
 * a click on a row view logs the DecoderLog stored in that view's tag.
 */
package com.eltaza.otrapp2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltaza.otrapp2.R
import com.eltaza.otrapp2.database.entities.DecoderLog
import com.eltaza.otrapp2.database.viewmodels.AppViewModel
import com.eltaza.otrapp2.database.viewmodels.DecoderViewModel
import com.eltaza.otrapp2.databinding.FragmentDecoderBinding
import com.eltaza.otrapp2.ui.adapters.DecoderAdapter
import com.eltaza.otrapp2.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import kotlin.coroutines.CoroutineContext

/**
 * This fragment offers a view to the decoder logs.
 */
class DecoderFragment : Fragment(), View.OnClickListener, ClickHandler, CoroutineScope {

    private lateinit var binding: FragmentDecoderBinding

    private lateinit var linearLayoutManager: LinearLayoutManager

    private val scope = CoroutineScope(Dispatchers.Default)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val appViewModel: AppViewModel by sharedViewModel()
    /**
     * Scoped to the host activity, so other screens that use it see the same logs and the same
     * clears.
     */
    private val decoderViewModel: DecoderViewModel by sharedViewModel()

    /**
     * Created with the fragment rather than the view, so the same adapter is reattached each time
     * onCreateView runs.
     */
    private val adapter = DecoderAdapter(this)

    override fun onResume() {
        super.onResume()
        appViewModel.setTitle(getString(R.string.decoder))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentDecoderBinding.inflate(inflater, container, false)

        decoderViewModel.logs.observe(viewLifecycleOwner, Observer { logs ->
            adapter.submitList(logs)
            // Jumps back to the first row after every submitted list.
            binding.list.scrollToPosition(0)
        })

        linearLayoutManager = LinearLayoutManager(requireContext())
        binding.apply {
            lifecycleOwner = viewLifecycleOwner
            list.adapter = adapter
            list.layoutManager = linearLayoutManager
            list.setHasFixedSize(true)
            // With no item animator, list changes appear without animation.
            list.itemAnimator = null
        }
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)
        return binding.root
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if(item?.itemId == R.id.menu_clear_logs) {
            decoderViewModel.clearLogs()
        }
        // Returns false even after clearing, so the selection is not reported as consumed.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.fragment_decoder, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onClick(v: View?) {
        if (v != null) {
            // The view must carry a DecoderLog under tag_log; a missing tag or a tag of another
            // type makes this cast throw.
            val log = v.getTag(R.id.tag_log) as DecoderLog
            Logger.log("TESTTEST", "LOG: $log")
        }
    }
}
