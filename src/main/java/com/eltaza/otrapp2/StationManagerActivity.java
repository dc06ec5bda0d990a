/*
 * Shows stations in a three-column RecyclerView grid, split by two header items into selected and
 * unselected groups, and lets the user tap a station to flip its selection. stationItems is the
 * list StationAdapter displays, so updateStationList and toggleStation edit it in place and then
 * notify the adapter. updateStationList rebuilds it from a sorted list with headers, while
 * toggleStation moves one item to its newly sorted position and reports the change to
 * EpgViewModel. StationItemComparator decides every ordering, and loadStations hands a
 * StationLoader off at most once every five seconds. onCreate must run first, since it creates the
 * binding and the adapter the other methods use.
 */
package com.eltaza.otrapp2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import b.A.xa;
import b.a.a.n_2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.eltaza.otrapp2.components.Snacks;
import com.eltaza.otrapp2.database.entities.StationItem;
import com.eltaza.otrapp2.database.viewmodels.AccountViewModel;
import com.eltaza.otrapp2.database.viewmodels.EpgViewModel;
import com.eltaza.otrapp2.databinding.ActivityStationManagerBinding;
import com.eltaza.otrapp2.items.StationHeaderItem;

import h.a.d_2;
import h.d.b.k_2;
import h.d.b.o;
import h.g.f_2;

import i.a.G;
import i.a.X;
import i.a.oa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An activity for selecting and ordering stations.
 */
public final class StationManagerActivity extends n_2 implements AppBarLayout.c_2, G {
  /**
   * Two property references built in the static block: index 0 for epgViewModel and index 1 for
   * accountViewModel, the slots the getters read beside each delegate.
   */
  public static final f_2[] $$delegatedProperties;
  /**
   * b() forwards to this scope, which lets the activity itself stand as the G that launchEpgLoad,
   * launchAccountLoad and loadStations pass to d_2.b.
   */
  public final G $$scope;
  /**
   * Created in onCreate; updateStationList and toggleStation use it without a null check, so they
   * must run only after onCreate.
   */
  public StationAdapter adapter;
  public ActivityStationManagerBinding binding;
  /**
   * Full sorted list with both headers, refilled together with stationItems by updateStationList
   * but left alone by toggleStation.
   */
  public final ArrayList<StationItem> displayedItems;
  public final h.c_2 epgViewModel$delegate;
  public final h.c_2 accountViewModel$delegate;
  public GridLayoutManager layoutManager;
  /**
   * Value taken when loadStations last got past its five-second check.
   */
  public m.c.a.b_2 lastRefresh;
  public String filterText;
  /**
   * The very list object given to StationAdapter, so every insert, remove or clear here changes
   * what the adapter reads.
   */
  public final ArrayList<StationItem> stationItems;
  public int selectedCount;

  static {
    f_2[] properties = new f_2[2];
    k_2 epgProperty = new k_2(o.a(StationManagerActivity.class), "epgViewModel",
        "getEpgViewModel()Lcom/eltaza/otrapp2/database/viewmodels/EpgViewModel;");
    o.a.a(epgProperty);
    properties[0] = epgProperty;
    k_2 accountProperty = new k_2(o.a(StationManagerActivity.class), "accountViewModel",
        "getAccountViewModel()Lcom/eltaza/otrapp2/database/viewmodels/AccountViewModel;");
    o.a.a(accountProperty);
    properties[1] = accountProperty;
    $$delegatedProperties = properties;
  }

  public StationManagerActivity() {
    this.$$scope = xa.a(X.b());
    m.d.b.c.b_2 epgParameters = m.d.b.c.b_2.b;
    // Each view model comes from a delegate; getEpgViewModel and getAccountViewModel cast the
    // value from its a() call.
    this.epgViewModel$delegate = m.a.a.a.b.a_2.a(this, o.a(EpgViewModel.class), null, null, null, epgParameters);
    m.d.b.c.b_2 accountParameters = m.d.b.c.b_2.b;
    this.accountViewModel$delegate = m.a.a.a.b.a_2.a(this, o.a(AccountViewModel.class), null, null, null, accountParameters);
    this.displayedItems = new ArrayList<>();
    this.stationItems = new ArrayList<>();
    this.filterText = "";
    this.lastRefresh = new m.c.a.b_2(0L);
  }

  /**
   * Hands a FetchEpgJob to d_2.b with this activity as scope and returns the resulting oa;
   * access$launchEpgLoad reaches it statically.
   */
  public final oa launchEpgLoad() {
    return d_2.b(this, null, null, new FetchEpgJob(this, null), 3, null);
  }

  public static final EpgViewModel getEpgViewModelOf(StationManagerActivity activity) {
    return activity.getEpgViewModel();
  }

  /**
   * Same pattern as launchEpgLoad, with a FetchAccountJob.
   */
  public final oa launchAccountLoad() {
    return d_2.b(this, null, null, new FetchAccountJob(this, null), 3, null);
  }

  public static final ActivityStationManagerBinding access$getBinding$p(StationManagerActivity activity) {
    ActivityStationManagerBinding binding = activity.binding;
    return binding;
  }

  /**
   * The after callback, which may be null, is passed on to StationLoader together with this
   * activity.
   */
  public final void loadStations(h.d.a.b_2<? super List<? extends StationItem>, h.k_2> after) {
    m.c.a.b_2 last = lastRefresh;

    // Refreshes requested less than five seconds after the previous one are ignored
    if (new m.c.a.h_2(last, new m.c.a.b_2()).a / 1000L < 5L) {
      return;
    }

    // Stamped before the loader is handed off, so the five seconds count from this request.
    lastRefresh = new m.c.a.b_2();

    ActivityStationManagerBinding binding = this.binding;
    SwipeRefreshLayout container = binding.swipeContainer;
    container.setRefreshing(true);

    d_2.b(this, null, null, new StationLoader(this, after, null), 3, null);
  }

  /**
   * Sorts the stations, inserts a selected header at the front and an unselected header before the
   * first unselected station, sorts again, then makes the result the displayed list. Example: [A
   * selected, B selected, C unselected] becomes [selected header, A, B, unselected header, C]. The
   * list passed in is changed in place.
   */
  public final void updateStationList(ArrayList<StationItem> stations) {
    Collections.sort(stations, new StationItemComparator());
    String selectedTitle = this.getString(R.string.selected_stations);
    stations.add(0, new StationHeaderItem(selectedTitle, true));

    // The header of the unselected stations goes before the first unselected station
    int size = stations.size();
    // size is read before the insert, which does no harm because the loop breaks right after
    // adding the one header.
    for (int index = 1; index < size; index++) {
      // When every station is selected no unselected one is found, so the header lands at the last
      // index: [selected header, A, B] gives [selected header, A, unselected header, B]. An empty
      // list never enters the loop and gets only the selected header.
      if (!stations.get(index).isSelected() || index == stations.size() - 1) {
        String notSelectedTitle = this.getString(R.string.not_selected_stations);
        stations.add(index, new StationHeaderItem(notSelectedTitle, false));
        break;
      }
    }

    // The second sort moves such a misplaced header, since the comparator puts an unselected
    // header after any selected station, turning the example above into [selected header, A, B,
    // unselected header].
    Collections.sort(stations, new StationItemComparator());
    this.displayedItems.clear();
    this.displayedItems.addAll(stations);
    // stationItems is emptied before the adapter's a_5.b() call and refilled before b(0, count)
    // gets the new size, because the adapter reads stationItems directly.
    this.stationItems.clear();
    StationAdapter currentAdapter = this.adapter;
    currentAdapter.a_5.b();
    this.stationItems.addAll(stations);
    currentAdapter = this.adapter;
    int count = this.stationItems.size();
    currentAdapter.a_5.b(0, count);
  }

  /**
   * The binding is inflated first because every later step here, and every other method, reaches
   * views through it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityStationManagerBinding bindingLocale = ActivityStationManagerBinding.inflate(this.getLayoutInflater(), null, false);
    this.binding = bindingLocale;

    Lifecycle lifecycle = this.getLifecycle();
    ActivityStationManagerBinding viewBinding = this.binding;
    CoordinatorLayout contentFrame = viewBinding.contentFrame;
    new Snacks(lifecycle, contentFrame);
    viewBinding = this.binding;
    this.setContentView(viewBinding.l);
    viewBinding = this.binding;
    this.a(viewBinding.toolbar);
    viewBinding = this.binding;
    viewBinding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        StationManagerActivity.this.onBackPressed();
      }
    });
    // i() can return null, so c(true) is called only when an action bar is present.
    b.a.a.a_2 actionBar = this.i();
    if (actionBar != null) {
      actionBar.c(true);
    }

    viewBinding = this.binding;
    viewBinding.swipeContainer.setOnRefreshListener(new RefreshListener(this));

    viewBinding = this.binding;
    CollapsingToolbarLayout collapsingToolbar = viewBinding.collapsingToolbar;
    String titleName = this.getString(R.string.channel_management);
    collapsingToolbar.setTitle(titleName);
    viewBinding = this.binding;
    // A transparent expanded title color hides the title while the toolbar is expanded, so it
    // shows only once collapsed.
    viewBinding.collapsingToolbar.setExpandedTitleColor(b.g.b.a_2.a(this, android.R.color.transparent));
    viewBinding = this.binding;
    viewBinding.appBar.a(new OffsetChangedListener(this));
    viewBinding = this.binding;
    viewBinding.stationFilter.addTextChangedListener(new SearchTextWatcher(this));

    // The adapter shares stationItems; its click listener reads the StationItem from the tapped
    // view's tag, which the adapter's bind method sets on every row.
    this.adapter = new StationAdapter(stationItems, new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        toggleStation((StationItem) view.getTag());
      }
    });
    viewBinding = this.binding;
    viewBinding.listStations.setHasFixedSize(true);
    // Three columns; StationSpanSizeLookup decides how many of them each row takes.
    layoutManager = new GridLayoutManager(this, 3);
    GridLayoutManager manager = layoutManager;
    manager.a(new StationSpanSizeLookup(this));
    viewBinding = this.binding;
    RecyclerView listStations = viewBinding.listStations;
    manager = layoutManager;
    listStations.setLayoutManager(manager);
    viewBinding = this.binding;
    listStations = viewBinding.listStations;
    StationAdapter currentAdapter = adapter;
    listStations.setAdapter(currentAdapter);

    // The account view model is read straight from its delegate here, the same way
    // getAccountViewModel reads it.
    h.c_2 accountLazy = this.accountViewModel$delegate;
    f_2 accountProperty = $$delegatedProperties[1];
    ((AccountViewModel) ((h.g_2) accountLazy).a()).getAccount().observe(this, new AccountObserver<>(this));

    viewBinding = this.binding;
    viewBinding.showButton.setOnClickListener(new FilterClickListener(this));

    viewBinding = this.binding;
    // The hide button and the menu's untick entry both call untickAllStations.
    viewBinding.hideButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        getEpgViewModel().untickAllStations();
      }
    });
    titleName = this.getString(R.string.introduction_station_manager_1);
    xa.a(this, titleName, 0, 0, 4);
    EpgViewModel epgViewModel = this.getEpgViewModel();
    // EPG state changes reach EpgObserver, registered with this activity as lifecycle owner.
    epgViewModel.getState().observe(this, new EpgObserver<>(this));
  }

  /**
   * Casts the value from the epgViewModel delegate's a() call to EpgViewModel.
   */
  public final EpgViewModel getEpgViewModel() {
    h.c_2 lazy = this.epgViewModel$delegate;
    f_2 property = $$delegatedProperties[0];
    return (EpgViewModel) ((h.g_2) lazy).a();
  }

  public final AccountViewModel getAccountViewModel() {
    h.c_2 lazy = this.accountViewModel$delegate;
    f_2 property = $$delegatedProperties[1];
    return (AccountViewModel) ((h.g_2) lazy).a();
  }

  /**
   * Undoes what onResume does by passing this activity to appBar.b.
   */
  @Override
  public void onPause() {
    super.onPause();
    ActivityStationManagerBinding binding = this.binding;
    binding.appBar.b(this);
  }

  /**
   * This activity, as the AppBarLayout.c_2, is passed to appBar.a here; its a(AppBarLayout, int)
   * method below sets whether pull-to-refresh is enabled.
   */
  @Override
  public void onResume() {
    super.onResume();
    ActivityStationManagerBinding binding = this.binding;
    binding.appBar.a(this);
  }

  /**
   * Refresh goes through loadStationsFor$default with flag 1, so no callback is given and the
   * five-second limit still applies; the other two items tick or untick every station. super's
   * result is returned for every item, handled or not.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.menu_refresh:
        loadStationsFor$default(this, null, 1);
        break;
      case R.id.menu_ticked:
        getEpgViewModel().tickAllStations();
        break;
      case R.id.menu_unticked:
        EpgViewModel viewModel = getEpgViewModel();
        viewModel.untickAllStations();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.station_manager, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Implements G by forwarding to the scope built in the constructor.
   */
  @Override
  public h.b.f_2 b() {
    return $$scope.b();
  }

  /**
   * Flips one station's selection and moves it to where the comparator now places it, without
   * resorting the rest. Example: in [selected header, A, B, unselected header, C, D], tapping C
   * gives oldIndex 4 and, in the sorted copy [selected header, A, B, C, unselected header, D],
   * newIndex 3; removing at 4 and inserting at 3 yields that same order.
   */
  public final void toggleStation(StationItem stationItem) {

    stationItem.setSelected(!stationItem.isSelected());
    ArrayList sortedItems = new ArrayList<>();
    sortedItems.addAll(stationItems);

    // The copy still has the old order, so this index is also the item's index in stationItems,
    // and -1 means the item is not there.
    int oldIndex = sortedItems.indexOf(stationItem);
    Collections.sort(sortedItems, new StationItemComparator());

    int newIndex = sortedItems.indexOf(stationItem);
    // An item absent from the list is absent from the copy as well, so it is inserted at 0 and
    // reported through b(newIndex, 1) rather than a(oldIndex, newIndex).
    if (-1 == newIndex) {
      newIndex = 0;
    }

    if (oldIndex > -1) {
      stationItems.remove(oldIndex);
    }

    // Removing before inserting matters: newIndex counts positions in a list that holds the item
    // once.
    stationItems.add(newIndex, stationItem);
    StationAdapter adapter;
    if (oldIndex > -1) {
      adapter = this.adapter;
      adapter.a_5.a(oldIndex, newIndex);
    } else {
      adapter = this.adapter;
      adapter.a_5.b(newIndex, 1);
    }

    // A newly selected station also has a ToggleAction executed on the EPG view model; both
    // branches then pass the station to updateStations.
    if (stationItem.isSelected()) {
      EpgViewModel viewModel = getEpgViewModel();
      viewModel.execute(new ToggleAction(stationItem));
      viewModel = this.getEpgViewModel();
      StationItem[] stationItemArray = new StationItem[]{stationItem};
      viewModel.updateStations(stationItemArray);
    } else {
      EpgViewModel viewModel = this.getEpgViewModel();
      StationItem[] stationItemArray = new StationItem[]{stationItem};
      viewModel.updateStations(stationItemArray);
    }
  }

  public static final oa access$launchEpgLoad(StationManagerActivity activity) {
    return activity.launchEpgLoad();
  }

  /**
   * Static wrapper around toggleStation.
   */
  public static final void toggleStationFor(StationManagerActivity activity, StationItem station) {
    activity.toggleStation(station);
  }

  /**
   * Receives the app bar's vertical offset, where 0 is the fully expanded position.
   */
  @Override
  public void a(AppBarLayout appBarLayout, int verticalOffset) {
    ActivityStationManagerBinding binding = this.binding;
    SwipeRefreshLayout swipeContainer = binding.swipeContainer;
    // Pull to refresh only works while the app bar is fully expanded
    swipeContainer.setEnabled(verticalOffset == 0);
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public static final void access$updateStationList(StationManagerActivity activity, ArrayList stations) {
    activity.updateStationList(stations);
  }

  /**
   * Bit 1 of flags replaces after with null; the refresh menu item passes 1 together with a null
   * callback.
   */
  public static void loadStationsFor$default(StationManagerActivity activity, h.d.a.b_2 after, int flags) {

    if (0 != (flags & 1)) {
      after = null;
    }

    activity.loadStations(after);
  }

  /**
   * Holder for both header and station rows; each layout must contain a TextView with id R.id.name
   * for the cast to succeed.
   */
  public final class StationViewHolder extends RecyclerView.x {
    public final TextView titleView;

    public StationViewHolder(View itemView) {
      super(itemView);
      View nameView = itemView.findViewById(R.id.name);
      this.titleView = (TextView) nameView;
    }
  }

  /**
   * Reads items directly from the list it was built with, which onCreate passes as stationItems.
   */
  public final class StationAdapter extends RecyclerView.a_2 {
    public final List<StationItem> items;
    public final View.OnClickListener clickListener;

    /**
     * View type 1 inflates the header layout, any other type the station layout; both go into the
     * same holder class.
     */
    @Override
    public RecyclerView.x b(ViewGroup parent, int itemViewType) {
      View view;
      if (itemViewType == 1) {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_station_header, parent, false);
      } else {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_station, parent, false);
      }

      StationViewHolder viewHolder = StationManagerActivity.this.new StationViewHolder(view);
      return viewHolder;
    }

    /**
     * Headers are type 1 and all stations type 2, so a recycled header holder is never bound to a
     * station or the other way round.
     */
    @Override
    public int b(int position) {
      return this.items.get(position) instanceof StationHeaderItem ? 1 : 2;
    }

    @Override
    public int a() {
      return this.items.size();
    }

    /**
     * Tags the row with its item so the activity's click listener can find the station and writes
     * the name, then gives a header its eye icon by selection state or gives a station the click
     * listener. Header rows get no listener, so they cannot be toggled.
     */
    @Override
    public void b(RecyclerView.x viewHolder, int position) {
      StationViewHolder holder = (StationViewHolder) viewHolder;
      StationItem item = this.items.get(position);
      View itemView = holder.b_4;
      itemView.setTag(item);
      holder.titleView.setText(item.getName());
      if (item instanceof StationHeaderItem) {
        TextView titleView = holder.titleView;
        int icon;
        if (item.isSelected()) {
          icon = R.drawable.ic_eye_white_24dp;
        } else {
          icon = R.drawable.ic_eye_off_white_24dp;
        }

        titleView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
      } else if (this.clickListener != null) {
        View rootView = holder.b_4;
        rootView.setOnClickListener(this.clickListener);
      }

    }

    public StationAdapter(List<? extends StationItem> dataset, View.OnClickListener clickListener) {
      super();
      this.items = (List<StationItem>) dataset;
      this.clickListener = clickListener;
    }
  }

  /**
   * Puts each header before the stations of the same selection state, selected stations before
   * unselected ones, and otherwise orders by name.
   */
  public final class StationItemComparator implements Comparator {

    /**
     * A header goes before any item of its own selection state, then selected before unselected,
     * then names by String.compareTo, which is case-sensitive. Example: a selected header against
     * selected station A gives -1, and an unselected header against selected station B gives 1
     * through the selection rule.
     */
    @Override
    public int compare(Object first, Object second) {
      StationItem lhs = (StationItem) first;
      StationItem rhs = (StationItem) second;
      int result;
      if (lhs instanceof StationHeaderItem && lhs.isSelected() == true && rhs.isSelected() == true) {
        result = -1;
      } else if (lhs instanceof StationHeaderItem && lhs.isSelected() == false && rhs.isSelected() == false) {
        result = -1;
      } else if (rhs instanceof StationHeaderItem && rhs.isSelected() == true && lhs.isSelected() == true) {
        result = 1;
      } else if (rhs instanceof StationHeaderItem && rhs.isSelected() == false && lhs.isSelected() == false) {
        result = 1;
      } else if (lhs.isSelected() == true && rhs.isSelected() == false) {
        result = -1;
      } else if (rhs.isSelected() == true && lhs.isSelected() == false) {
        result = 1;
      } else {
        // Reached only for two items of equal selection state where no header rule fired, such as
        // two selected stations.
        return lhs.getName().compareTo(rhs.getName());
      }
      return result;
    }
  }
}
