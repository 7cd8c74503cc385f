/*
 * Shows the front page as a grid of cards: an optional event card for the current language, then
 * one card per season, all backed by dataList. buildDataList refills that list, and setupAdapter
 * wraps it in a SeasonListAdapter and a GridLayoutManager; onCreateView runs both, in that order,
 * after it finds seasonsListView. Popup menus open the settings or about screens, or reorder
 * seasons through the shared Seasons instance and then rebuild and redraw the grid. Between
 * onViewCreated and onDestroyView, a NotificationCenter handler rebuilds or redraws the grid when
 * downloaded resources change.
 */
package com.pelmerel.robocarpoli;

import androidx.lifecycle.viewmodel.CreationExtras;

import android.content.SharedPreferences;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmerel.roilab.assets.DisplayUtils;
import com.pelmerel.roilab.assets.Event;
import com.pelmerel.roilab.assets.Events;
import com.pelmerel.roilab.assets.I18N;
import com.pelmerel.roilab.assets.NotificationCenter;
import com.pelmerel.roilab.assets.PreferenceKey;
import com.pelmerel.roilab.assets.Seasons;
import com.pelmerel.roilab.assets.SortingOrder;
import com.pelmerel.roilab.assets.SortingType;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FrontpageFragment extends Fragment {
    public static final Companion Companion = new Companion(null);

    /**
     * Rows of the grid in display order. buildDataList clears and refills this list in place and
     * the field is never reassigned, so each new adapter is handed the same list instance that
     * later updates change.
     */
    private ArrayList<FrontpageViewData> dataList = new ArrayList();

    /**
     * Set in onCreateView. Any earlier access throws an uninitialized-property exception instead
     * of returning null.
     */
    private RecyclerView seasonsListView;

    /**
     * Registered for four notification names. Events, seasons and downloads rebuild the rows
     * first, while StringsUpdated keeps the rows and only asks the adapter to rebind them. In
     * every case the whole data set is marked changed, because the handler does not track which
     * rows moved.
     */
    private final NotificationCenter.Runnable resourceUpdateHandler = new NotificationCenter.Runnable() {
        @Override
        public void run(NotificationCenter.Name name, Object obj) {
            Intrinsics.checkNotNullParameter(name, "name");
            if (name == NotificationCenter.Name.EventsUpdated || name == NotificationCenter.Name.SeasonsUpdated || name == NotificationCenter.Name.DownloadsUpdated) {
                FrontpageFragment.this.buildDataList();
            }
            RecyclerView view = FrontpageFragment.this.seasonsListView;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("seasonsListView");
                throw null;
            }
            RecyclerView.Adapter adapter = view.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Replaced each time setupAdapter runs. The sort handlers and the span lookup throw if it is
     * still unset.
     */
    SeasonListAdapter seasonListAdapter;

    /**
     * Holds the factory and the sizing helper that the outer class's static methods forward to.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Works in dp: the screen width in dp is divided by 420 and rounded to a column count of
         * at least 1. Example: at 411dp there is 1 column, so a season card is 411 by min(231,
         * 300) = 231 and an event card gets height -1. At 1280dp there are 3 columns of 426 by
         * 240. Event cards get -1 only when there is a single column.
         */
        public final Size getSuggestedSize(FragmentActivity activity, FrontpageViewData data) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(data, "data");
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Cards are roughly 420dp wide; the height follows a 16:9 ratio, capped at 300.
            float widthDp = displayMetrics.widthPixels / displayMetrics.density;
            // rint rounds halves to even, so 630dp (1.5) and 1050dp (2.5) both give 2 columns.
            int columns = Math.max((int) (float) Math.rint(widthDp / 420), 1);
            float cardWidth = widthDp / columns;
            if (columns != 1 || data.getType() != FrontpageViewType.Event) {
                return new Size((int) cardWidth, (int) Math.min(cardWidth * 0.5625f, 300.0f));
            }
            return new Size((int) cardWidth, -1);
        }

        public final FrontpageFragment newInstance() {
            return new FrontpageFragment();
        }
    }

    public static final FrontpageFragment newInstance() {
        return Companion.newInstance();
    }

    /** Static form of Companion.getSuggestedSize, for Kotlin callers. */
    public static final Size getSuggestedSize(FragmentActivity activity, FrontpageViewData data) {
        return Companion.getSuggestedSize(activity, data);
    }

    /**
     * The event row always comes first, and only when Events has an event for the current I18N
     * language code. Season rows follow in the order Seasons.getSeasons returns them, which is the
     * order sort changes. Callers must notify the adapter afterwards.
     */
    private final void buildDataList() {
        this.dataList.clear();
        Event event = Events.Companion.getInstance().getEvent(I18N.Companion.getLanguageCode());
        if (event != null) {
            this.dataList.add(new FrontpageViewData(FrontpageViewType.Event, event.getKey()));
        }
        for (String seasonKey : Seasons.Companion.getSeasons()) {
            this.dataList.add(new FrontpageViewData(FrontpageViewType.Season, seasonKey));
        }
    }

    /**
     * Returns true after starting SettingsActivity or AboutActivity from the host activity. Any
     * other id returns false, so the menu's default handling applies.
     */
    public static boolean onMoreMenuItemSelected(FrontpageFragment frontpageFragment, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_settings) {
            FragmentActivity activity = frontpageFragment.requireActivity();
            Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
            activity.startActivity(new Intent(activity, SettingsActivity.class));
            return true;
        }
        if (menuItem.getItemId() != R.id.action_about) {
            return false;
        }
        FragmentActivity activity = frontpageFragment.requireActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
        activity.startActivity(new Intent(activity, AboutActivity.class));
        return true;
    }

    /**
     * Anchors the main menu to the tapped view; the theme wrapper built in onCreateView gives it
     * the PopupMenu style.
     */
    public static void showMoreMenu(ContextThemeWrapper contextThemeWrapper, final FrontpageFragment frontpageFragment, View view) {
        PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, view);
        popupMenu.getMenuInflater().inflate(R.menu.main_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new FrontpageMenuItemClickListener(frontpageFragment, 1));
        popupMenu.show();
    }

    public static void showSortMenu(ContextThemeWrapper contextThemeWrapper, final FrontpageFragment frontpageFragment, View view) {
        PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, view);
        popupMenu.getMenuInflater().inflate(R.menu.sort_menu, popupMenu.getMenu());
        int index = 0;
        int size = popupMenu.getMenu().size();
        while (index < size) {
            MenuItem item = popupMenu.getMenu().getItem(index);
            int itemId = item.getItemId();
            // Titles come from the I18N string table, not the menu resource. Any item whose id is
            // none of the first three gets the season-descending title.
            item.setTitle(itemId == R.id.sort_season_asc ? I18N.Companion.getStrings().get("sort_season_asc") : itemId == R.id.sort_release_asc ? I18N.Companion.getStrings().get("sort_release_asc") : itemId == R.id.sort_release_desc ? I18N.Companion.getStrings().get("sort_release_desc") : I18N.Companion.getStrings().get("sort_season_desc"));
            index++;
        }
        popupMenu.setOnMenuItemClickListener(new FrontpageMenuItemClickListener(frontpageFragment, 0));
        popupMenu.show();
    }

    /**
     * Each of the four sort ids reorders the shared seasons, rebuilds the rows, redraws the
     * adapter and returns true; any other id returns false. It throws if called before
     * setupAdapter has created the adapter.
     */
    public static boolean onSortMenuItemSelected(FrontpageFragment frontpageFragment, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.sort_release_asc) {
            frontpageFragment.sort(SortingType.ReleaseDate, SortingOrder.ASC);
            RecyclerView.Adapter adapter = frontpageFragment.seasonListAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("seasonListAdapter");
                throw null;
            }
        } else if (menuItem.getItemId() == R.id.sort_season_asc) {
            frontpageFragment.sort(SortingType.Series, SortingOrder.ASC);
            RecyclerView.Adapter adapter = frontpageFragment.seasonListAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("seasonListAdapter");
                throw null;
            }
        } else if (menuItem.getItemId() == R.id.sort_release_desc) {
            frontpageFragment.sort(SortingType.ReleaseDate, SortingOrder.DESC);
            RecyclerView.Adapter adapter = frontpageFragment.seasonListAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("seasonListAdapter");
                throw null;
            }
        } else if (menuItem.getItemId() != R.id.sort_season_desc) {
            return false;
        } else {
            frontpageFragment.sort(SortingType.Series, SortingOrder.DESC);
            RecyclerView.Adapter adapter = frontpageFragment.seasonListAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("seasonListAdapter");
                throw null;
            }
        }
    }

    /**
     * Not cancelable, so back presses and outside taps cannot dismiss it. It is shown through the
     * activity's fragment manager with no tag.
     */
    private final void openIntroduction() {
        IntroductionFragment introductionFragment = new IntroductionFragment();
        introductionFragment.setCancelable(false);
        introductionFragment.show(requireActivity().getSupportFragmentManager(), (String) null);
    }

    /**
     * Builds a new adapter over dataList and a grid whose column count comes from DisplayUtils, so
     * calling it again after a screen change replaces both. seasonsListView must already be set.
     */
    private final void setupAdapter() {
        FragmentActivity activity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
        SeasonListAdapter adapter = new SeasonListAdapter(activity, this.dataList);
        this.seasonListAdapter = adapter;
        RecyclerView recyclerView = this.seasonsListView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("seasonsListView");
            throw null;
        }
        recyclerView.setAdapter(adapter);
        DisplayUtils.Companion companion = DisplayUtils.Companion;
        FragmentActivity columnsActivity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(columnsActivity, "requireActivity(...)");
        GridLayoutManager gridLayoutManager = new GridLayoutManager(columnsActivity, companion.getCardColumns(columnsActivity));
        // Example: with 3 columns, an event row spans 2 cells and each season spans 1; with 1
        // column, every row spans 1. Unknown view types take the full row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanCount = gridLayoutManager.getSpanCount();
                if (FrontpageFragment.this.seasonListAdapter != null) {
                    int itemViewType = FrontpageFragment.this.seasonListAdapter.getItemViewType(position);
                    if (itemViewType == SeasonListAdapter.ViewType.Event.getValue()) {
                        return spanCount > 1 ? 2 : 1;
                    }
                    if (itemViewType == SeasonListAdapter.ViewType.Season.getValue()) {
                        return 1;
                    }
                    return spanCount;
                }
                Intrinsics.throwUninitializedPropertyAccessException("seasonListAdapter");
                throw null;
            }
        });
        RecyclerView gridRecyclerView = this.seasonsListView;
        if (gridRecyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("seasonsListView");
            throw null;
        }
        gridRecyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Order matters: the shared Seasons list is reordered first, so that buildDataList reads its
     * keys in the new order.
     */
    private final void sort(SortingType sortingType, SortingOrder sortingOrder) {
        Seasons.Companion.getInstance().sort(sortingType, sortingOrder);
        buildDataList();
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // No extras are offered to view-model factories that use this fragment's defaults.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "newConfig");
        super.onConfigurationChanged(configuration);
        buildDataList();
        setupAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        View view = layoutInflater.inflate(R.layout.fragment_frontpage, viewGroup, false);
        // The rows are filled and the RecyclerView is found before setupAdapter runs, because
        // setupAdapter reads both.
        buildDataList();
        this.seasonsListView = view.findViewById(R.id.recyclerView);
        setupAdapter();
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(requireContext(), R.style.PopupMenu);
        ImageButton moreButton = view.findViewById(R.id.moreButton);
        if (moreButton != null) {
            moreButton.setOnClickListener(new FrontpageClickListener(contextThemeWrapper, this, 0));
        }
        ImageButton sortButton = view.findViewById(R.id.sortButton);
        if (sortButton != null) {
            sortButton.setOnClickListener(new FrontpageClickListener(contextThemeWrapper, this, 1));
        }
        // A season key in the launching intent opens that season's details directly, and removing
        // the extra keeps it from reopening if the view is created again. Without a key, the
        // introduction is shown until the TermsAgreed preference is true.
        String stringExtra = requireActivity().getIntent().getStringExtra("seasonKey");
        if (stringExtra != null) {
            SeasonDetails.Companion.open(getContext(), stringExtra);
            requireActivity().getIntent().removeExtra("seasonKey");
        } else {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef\u2026aredPreferences(activity)");
            if (!defaultSharedPreferences.getBoolean(PreferenceKey.TermsAgreed.getRawValue(), false)) {
                openIntroduction();
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        // Paired with the removals in onDestroyView. The handler touches seasonsListView, which
        // onCreateView has already set by this point.
        NotificationCenter.Companion.getInstance().add(NotificationCenter.Name.SeasonsUpdated, this.resourceUpdateHandler);
        NotificationCenter.Companion.getInstance().add(NotificationCenter.Name.EventsUpdated, this.resourceUpdateHandler);
        NotificationCenter.Companion.getInstance().add(NotificationCenter.Name.StringsUpdated, this.resourceUpdateHandler);
        NotificationCenter.Companion.getInstance().add(NotificationCenter.Name.DownloadsUpdated, this.resourceUpdateHandler);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The handler uses the views, so it stops with them.
        NotificationCenter.Companion.getInstance().remove(NotificationCenter.Name.SeasonsUpdated, this.resourceUpdateHandler);
        NotificationCenter.Companion.getInstance().remove(NotificationCenter.Name.EventsUpdated, this.resourceUpdateHandler);
        NotificationCenter.Companion.getInstance().remove(NotificationCenter.Name.StringsUpdated, this.resourceUpdateHandler);
        NotificationCenter.Companion.getInstance().remove(NotificationCenter.Name.DownloadsUpdated, this.resourceUpdateHandler);
    }
}
