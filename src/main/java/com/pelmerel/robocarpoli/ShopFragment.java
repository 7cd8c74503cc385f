/*
 * Shows the shop as two grids that the tabs switch between: one of product keys from Shop and one
 * of purchased keys from Purchased. Each grid has a ShopListAdapter that holds the fragment's own
 * list object, so refreshes clear and refill those lists in place and then call
 * notifyDataSetChanged. onCreateView, then onViewCreated, build the views, adapters and layout
 * managers, and onViewCreated last registers one handler for shop and purchase-list notifications,
 * which onDestroyView removes. The column count comes from DisplayUtils on view creation, on
 * resume, on configuration change and on one activity result.
 */
package com.pelmerel.robocarpoli;

import androidx.fragment.app.FragmentActivity;

import androidx.lifecycle.viewmodel.CreationExtras;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pelmerel.roilab.assets.AssetState;
import com.pelmerel.roilab.assets.DisplayUtils;
import com.pelmerel.roilab.assets.NotificationCenter;
import com.pelmerel.roilab.assets.Purchased;
import com.pelmerel.roilab.assets.Shop;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ShopFragment extends Fragment {

    public static final Companion Companion = new Companion(null);
    private static final String TAG = "ShopFragment";
    private TabLayout tabDownloadCategory;
    private RecyclerView shopListView;
    private ShopListAdapter shopListViewAdapter;
    private GridLayoutManager shopLayoutManager;
    private RecyclerView purchasedListView;
    private GridLayoutManager purchasedLayoutManager;
    /**
     * Column count shared by both grids. It stays 0 until setLayoutManagerSpan has run with an
     * attached activity, and onResume checks for that.
     */
    private int spanCount;
    /**
     * Both lists are passed by reference to the adapters, so they are only changed in place and
     * never reassigned.
     */
    private ArrayList<String> purchasedProducts = new ArrayList<>();
    private ArrayList<String> productList = new ArrayList<>();
    /**
     * Runs on ShopUpdated and PurchasedListUpdated. It refreshes the product keys, retries a
     * pending scroll, then reloads the purchased keys and redraws both grids.
     */
    private final NotificationCenter.Runnable dataUpdatedHandler = new NotificationCenter.Runnable() {
        @Override
        public void run(NotificationCenter.Name name, Object obj) {
            ShopFragment.this.updateData();
            // A shop link that came before the products did scrolls once they are known.
            ShopFragment.this.scrollToSelectedProduct();
            RecyclerView.Adapter shopAdapter = ShopFragment.this.shopListView.getAdapter();
            if (shopAdapter != null) {
                shopAdapter.notifyDataSetChanged();
            }
            // Refilled in place because the purchased adapter reads this same list object.
            ShopFragment.this.purchasedProducts.clear();
            ShopFragment.this.purchasedProducts.addAll(Purchased.Companion.getList());
            RecyclerView.Adapter purchasedAdapter = ShopFragment.this.purchasedListView.getAdapter();
            if (purchasedAdapter != null) {
                purchasedAdapter.notifyDataSetChanged();
            }
        }
    };

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final ShopFragment newInstance() {
            return new ShopFragment();
        }
    }

    public static final ShopFragment newInstance() {
        return Companion.newInstance();
    }

    /**
     * True only when the Purchased state is exactly UPDATED; any other state gives false.
     */
    public static boolean isPurchasedUpdated() {
        return Purchased.Companion.getState() == AssetState.UPDATED;
    }

    public static boolean isShopUpdated() {
        return Shop.Companion.getState() == AssetState.UPDATED;
    }

    /**
     * Asks DisplayUtils for the card column count and applies it to both grids, so shop and
     * purchased cards line up alike. With no activity it returns and changes nothing. It
     * dereferences both layout managers, so both must already exist.
     */
    private final void setLayoutManagerSpan() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }
        int columns = DisplayUtils.Companion.getCardColumns(fragmentActivity);
        this.spanCount = columns;
        GridLayoutManager gridLayoutManager = this.shopLayoutManager;
        gridLayoutManager.setSpanCount(columns);
        GridLayoutManager gridLayoutManager2 = this.purchasedLayoutManager;
        gridLayoutManager2.setSpanCount(this.spanCount);
    }

    private final void scrollToSelectedProduct() {
        // Reads the product key the activity was started with; with no such extra there is nothing
        // to scroll to.
        String stringExtra = requireActivity().getIntent().getStringExtra("product");
        if (stringExtra == null) {
            return;
        }
        // The index is also the adapter position, because the shop adapter binds
        // productList.get(position). For example, a key at index 4 brings card 4 to the top.
        int index = this.productList.indexOf(stringExtra);
        // The extra is kept until the product is listed.
        if (index < 0) {
            return;
        }
        // move the shop list to the requested product with no offset
        GridLayoutManager gridLayoutManager = this.shopLayoutManager;
        gridLayoutManager.scrollToPositionWithOffset(index, 0);
        // Removing the extra after a successful scroll stops later data updates from jumping back
        // to it.
        requireActivity().getIntent().removeExtra("product");
    }

    /**
     * Refills productList with the shop's keys in their given order. It does not notify the
     * adapter, so callers must.
     */
    public final void updateData() {
        this.productList.clear();
        this.productList.addAll(Shop.Companion.getInstance().getProductKeys());
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Returns the empty extras in place of the fragment's default ones, so view models made
        // through the default factory get no extra keys.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loads the purchased keys before onViewCreated builds the purchased adapter over this
        // list.
        this.purchasedProducts.clear();
        this.purchasedProducts.addAll(Purchased.Companion.getList());
        View view = inflater.inflate(R.layout.fragment_shop, container, false);
        this.shopListView = (RecyclerView) view.findViewById(R.id.shopListView);
        this.purchasedListView = (RecyclerView) view.findViewById(R.id.purchasedListView);
        this.tabDownloadCategory = (TabLayout) view.findViewById(R.id.tabDownloadCategory);
        this.shopListView.setNestedScrollingEnabled(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while spanCount is still 0, so this only re-applies a column count that was set
        // before.
        if (this.spanCount != 0) {
            setLayoutManagerSpan();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.tabDownloadCategory.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ShopFragment.this.onTabChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
        RecyclerView purchasedRecyclerView = this.purchasedListView;
        Context context = requireContext();
        FragmentActivity fragmentActivity = requireActivity();
        ArrayList<String> arrayList = this.purchasedProducts;
        // The purchased adapter gets ProviderDispatcher(1) as its isReady supplier and the shop
        // adapter gets ProviderDispatcher(2), so each grid uses its own supplier.
        ProviderDispatcher providerDispatcher = new ProviderDispatcher(1);
        purchasedRecyclerView.setAdapter(new ShopListAdapter(context, fragmentActivity, arrayList, true, providerDispatcher));
        // requireContext() throws when the fragment is not attached
        requireContext();
        // Starts with one column; setLayoutManagerSpan replaces it once both layout managers
        // exist.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireContext(), 1);
        this.purchasedLayoutManager = gridLayoutManager;
        this.purchasedListView.setLayoutManager(gridLayoutManager);
        updateData();
        Context context2 = requireContext();
        FragmentActivity fragmentActivity2 = requireActivity();
        ShopListAdapter shopListAdapter = new ShopListAdapter(context2, fragmentActivity2, this.productList, true, new ProviderDispatcher(2));
        this.shopListViewAdapter = shopListAdapter;
        this.shopListView.setAdapter(this.shopListViewAdapter);
        requireContext();
        GridLayoutManager gridLayoutManager2 = new GridLayoutManager(requireContext(), 1);
        this.shopLayoutManager = gridLayoutManager2;
        this.shopListView.setLayoutManager(this.shopLayoutManager);
        // Must come after both layout managers are assigned, because it dereferences both.
        setLayoutManagerSpan();
        // Sets the visibility for the tab selected at start, since the listener only fires on
        // later selections.
        onTabChanged();
        scrollToSelectedProduct();
        NotificationCenter.Companion companion = NotificationCenter.Companion;
        // Registered last, once every view and adapter the handler touches exists.
        companion.getInstance().add(NotificationCenter.Name.ShopUpdated, this.dataUpdatedHandler);
        companion.getInstance().add(NotificationCenter.Name.PurchasedListUpdated, this.dataUpdatedHandler);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The handler uses the views, so it stops with them.
        NotificationCenter.Companion.getInstance().remove(NotificationCenter.Name.ShopUpdated, this.dataUpdatedHandler);
        NotificationCenter.Companion.getInstance().remove(NotificationCenter.Name.PurchasedListUpdated, this.dataUpdatedHandler);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLayoutManagerSpan();
    }

    private final void onTabChanged() {
        // Position 0 makes the shop grid VISIBLE and the purchased grid GONE. Any other position,
        // including -1 when no tab is selected, does the reverse.
        if (this.tabDownloadCategory.getSelectedTabPosition() == 0) {
            View shopListView = this.shopListView;
            shopListView.setVisibility(0);
            View purchasedListView = this.purchasedListView;
            purchasedListView.setVisibility(8);
            return;
        }
        View shopListView2 = this.shopListView;
        shopListView2.setVisibility(8);
        View purchasedListView2 = this.purchasedListView;
        purchasedListView2.setVisibility(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 200 re-applies the column count.
        if (requestCode == 200) {
            setLayoutManagerSpan();
        }
    }
}
