package com.pelmerel.robocarpoli;

import X.b_2;

import android.content.SharedPreferences;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.G;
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

public final class FrontpageFragment extends Fragment {
    public static final Companion Companion = new Companion(null);

    private ArrayList<FrontpageViewData> dataList = new ArrayList();

    private RecyclerView seasonsListView;

    /**
     * One handler serves every notification this fragment registers for. Only event, season and
     * download updates rebuild the list, but every notification, strings included, redraws it so
     * new text shows up.
     */
    private final NotificationCenter.Runnable resourceUpdateHandler = new NotificationCenter.Runnable() {
        @Override
        public void run(NotificationCenter.Name name, Object obj) {
            Q3.h_2.f(name, "name");
            if (name == NotificationCenter.Name.EventsUpdated || name == NotificationCenter.Name.SeasonsUpdated || name == NotificationCenter.Name.DownloadsUpdated) {
                FrontpageFragment.this.buildDataList();
            }
            // The list view is set in onCreateView; a notification arriving before then fails here
            // rather than being dropped silently.
            RecyclerView view = FrontpageFragment.this.seasonsListView;
            if (view == null) {
                Q3.h_2.k("seasonsListView");
                throw null;
            }
            G adapter = view.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    SeasonListAdapter seasonListAdapter;

    public static final class Companion {
        private Companion() {
        }

        public Companion(Q3.e_2 marker) {
            this();
        }

        public final Size getSuggestedSize(androidx.fragment.app.A_2 activity, FrontpageViewData data) {
            Q3.h_2.f(activity, "activity");
            Q3.h_2.f(data, "data");
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Cards are roughly 420dp wide; the height follows a 16:9 ratio, capped at 300.
            float widthDp = displayMetrics.widthPixels / displayMetrics.density;
            // Rounding to the nearest whole count of 420dp cards, never below one: a 900dp-wide
            // window gives rint(2.14) = 2 columns of 450dp, and a 300dp phone still gets one
            // column.
            int columns = Math.max((int) (float) Math.rint(widthDp / 420), 1);
            float cardWidth = widthDp / columns;
            if (columns != 1 || data.getType() != FrontpageViewType.Event) {
                // Height is 9/16 of the card width, capped at 300: a 450dp card would be 253dp
                // high, while an 800dp single column stops at 300.
                return new Size((int) cardWidth, (int) Math.min(cardWidth * 0.5625f, 300.0f));
            }
            // A lone event card in a single column gets -1 as its height instead of the 16:9 rule;
            // every other case gets a fixed height.
            return new Size((int) cardWidth, -1);
        }

        public final FrontpageFragment newInstance() {
            return new FrontpageFragment();
        }
    }

    public static final FrontpageFragment newInstance() {
        return Companion.newInstance();
    }

    /**
     * Rebuilds the list in place, because the adapter holds this same list object; assigning a new
     * list would leave the adapter showing the old entries.
     */
    private final void buildDataList() {
        this.dataList.clear();
        // The event for the current language, when there is one, always comes first, ahead of all
        // seasons.
        Event event = Events.Companion.getInstance().getEvent(I18N.Companion.getLanguageCode());
        if (event != null) {
            this.dataList.add(new FrontpageViewData(FrontpageViewType.Event, event.getKey()));
        }
        // Seasons keep the order the Seasons store gives, so sorting that store and rebuilding
        // reorders the screen.
        for (String seasonKey : Seasons.Companion.getSeasons()) {
            this.dataList.add(new FrontpageViewData(FrontpageViewType.Season, seasonKey));
        }
    }

    /**
     * Handles items from the more menu: settings and about each open their activity with no
     * extras. Any other item returns false, leaving it unhandled.
     */
    public static boolean onMoreMenuItemSelected(FrontpageFragment frontpageFragment, MenuItem menuItem) {
        if (menuItem.getItemId() == ResourceIds.id.action_settings) {
            D3.e_2[] extras = new D3.e_2[0];
            androidx.fragment.app.A_2 activity = frontpageFragment.requireActivity();
            Q3.h_2.b(activity, "requireActivity()");
            android.support.v4.media.session.a_2.I(activity, SettingsActivity.class, extras);
            return true;
        }
        if (menuItem.getItemId() != ResourceIds.id.action_about) {
            return false;
        }
        D3.e_2[] aboutExtras = new D3.e_2[0];
        androidx.fragment.app.A_2 aboutActivity = frontpageFragment.requireActivity();
        Q3.h_2.b(aboutActivity, "requireActivity()");
        android.support.v4.media.session.a_2.I(aboutActivity, AboutActivity.class, aboutExtras);
        return true;
    }

    public static void showMoreMenu(h.e_2 contextThemeWrapper, final FrontpageFragment frontpageFragment, View view) {
        com.google.firebase.messaging.s_2 popupMenu = new com.google.firebase.messaging.s_2(contextThemeWrapper, view);
        new h.j_2(contextThemeWrapper).inflate(ResourceIds.menu.main_menu, (i.n_2) popupMenu.c);
        popupMenu.f = new FrontpageMenuItemClickListener(frontpageFragment, 1);
        i.y_2 menuPopupHelper = (i.y_2) popupMenu.e;
        // If the popup is already showing, nothing more is done, so a second tap does not stack
        // another menu.
        if (menuPopupHelper.b()) {
            return;
        }
        if (menuPopupHelper.e == null) {
            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
        menuPopupHelper.d(0, 0, false, false);
    }

    public static void showSortMenu(h.e_2 contextThemeWrapper, final FrontpageFragment frontpageFragment, View view) {
        com.google.firebase.messaging.s_2 popupMenu = new com.google.firebase.messaging.s_2(contextThemeWrapper, view);
        new h.j_2(contextThemeWrapper).inflate(ResourceIds.menu.sort_menu, (i.n_2) popupMenu.c);
        int index = 0;
        int size = ((i.n_2) popupMenu.c).h.size();
        while (index < size) {
            MenuItem item = ((i.n_2) popupMenu.c).getItem(index);
            int itemId = item.getItemId();
            // Titles come from the translated strings, not from the menu resource. Any item that
            // is none of the first three ids is titled as the descending season sort.
            item.setTitle(itemId == ResourceIds.id.sort_season_asc ? I18N.Companion.getStrings().get("sort_season_asc") : itemId == ResourceIds.id.sort_release_asc ? I18N.Companion.getStrings().get("sort_release_asc") : itemId == ResourceIds.id.sort_release_desc ? I18N.Companion.getStrings().get("sort_release_desc") : I18N.Companion.getStrings().get("sort_season_desc"));
            index++;
        }
        popupMenu.f = new FrontpageMenuItemClickListener(frontpageFragment, 0);
        i.y_2 menuPopupHelper = (i.y_2) popupMenu.e;
        if (menuPopupHelper.b()) {
            return;
        }
        if (menuPopupHelper.e == null) {
            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
        menuPopupHelper.d(0, 0, false, false);
    }

    /**
     * Each known sort item re-sorts the shared season store, rebuilds the list and redraws it. Ids
     * outside the four sort options return false.
     */
    public static boolean onSortMenuItemSelected(FrontpageFragment frontpageFragment, MenuItem menuItem) {
        if (menuItem.getItemId() == ResourceIds.id.sort_release_asc) {
            frontpageFragment.sort(SortingType.ReleaseDate, SortingOrder.ASC);
            G adapter = frontpageFragment.seasonListAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
            } else {
                Q3.h_2.k("seasonListAdapter");
                throw null;
            }
        } else if (menuItem.getItemId() == ResourceIds.id.sort_season_asc) {
            frontpageFragment.sort(SortingType.Series, SortingOrder.ASC);
            G adapter = frontpageFragment.seasonListAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
            } else {
                Q3.h_2.k("seasonListAdapter");
                throw null;
            }
        } else if (menuItem.getItemId() == ResourceIds.id.sort_release_desc) {
            frontpageFragment.sort(SortingType.ReleaseDate, SortingOrder.DESC);
            G adapter = frontpageFragment.seasonListAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
            } else {
                Q3.h_2.k("seasonListAdapter");
                throw null;
            }
        } else if (menuItem.getItemId() != ResourceIds.id.sort_season_desc) {
            return false;
        } else {
            frontpageFragment.sort(SortingType.Series, SortingOrder.DESC);
            G adapter = frontpageFragment.seasonListAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
            } else {
                Q3.h_2.k("seasonListAdapter");
                throw null;
            }
        }
    }

    private final void openIntroduction() {
        IntroductionFragment introductionFragment = new IntroductionFragment();
        // Cannot be dismissed by back or an outside tap, so the user has to go through the
        // introduction.
        introductionFragment.setCancelable(false);
        introductionFragment.show(requireActivity().getSupportFragmentManager(), (String) null);
    }

    /**
     * Called again on configuration changes, so it makes a fresh adapter and grid each time; the
     * column count is read anew for the current screen size.
     */
    private final void setupAdapter() {
        androidx.fragment.app.A_2 activity = requireActivity();
        Q3.h_2.e(activity, "requireActivity(...)");
        SeasonListAdapter adapter = new SeasonListAdapter(activity, this.dataList);
        this.seasonListAdapter = adapter;
        RecyclerView recyclerView = this.seasonsListView;
        if (recyclerView == null) {
            Q3.h_2.k("seasonsListView");
            throw null;
        }
        recyclerView.setAdapter(adapter);
        DisplayUtils.Companion companion = DisplayUtils.Companion;
        androidx.fragment.app.A_2 columnsActivity = requireActivity();
        Q3.h_2.e(columnsActivity, "requireActivity(...)");
        GridLayoutManager gridLayoutManager = new GridLayoutManager(companion.getCardColumns(columnsActivity));
        gridLayoutManager.K = new androidx.recyclerview.widget.u_2() {
            @Override
            public int getSpanSize(int position) {
                int spanCount = gridLayoutManager.F;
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
                Q3.h_2.k("seasonListAdapter");
                throw null;
            }
        };
        RecyclerView gridRecyclerView = this.seasonsListView;
        if (gridRecyclerView == null) {
            Q3.h_2.k("seasonsListView");
            throw null;
        }
        gridRecyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * The sort changes the store itself, which others share, not just this list; the rebuild then
     * takes the new order.
     */
    private final void sort(SortingType sortingType, SortingOrder sortingOrder) {
        Seasons.Companion.getInstance().sort(sortingType, sortingOrder);
        buildDataList();
    }

    @Override
    public b_2 getDefaultViewModelCreationExtras() {
        return X.a_2.b;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Q3.h_2.f(configuration, "newConfig");
        super.onConfigurationChanged(configuration);
        // The list is rebuilt before the adapter is recreated, so the new adapter starts with
        // current data and the new column count.
        buildDataList();
        setupAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Q3.h_2.f(layoutInflater, "inflater");
        View view = layoutInflater.inflate(ResourceIds.layout.fragment_frontpage, viewGroup, false);
        // The list must be filled before setupAdapter so the first layout already shows its items.
        buildDataList();
        this.seasonsListView = (RecyclerView) view.findViewById(ResourceIds.id.recyclerView);
        setupAdapter();
        h.e_2 contextThemeWrapper = new h.e_2(requireContext(), ResourceIds.style.PopupMenu);
        ImageButton moreButton = (ImageButton) view.findViewById(ResourceIds.id.moreButton);
        if (moreButton != null) {
            moreButton.setOnClickListener(new FrontpageClickListener(contextThemeWrapper, this, 0));
        }
        ImageButton sortButton = (ImageButton) view.findViewById(ResourceIds.id.sortButton);
        if (sortButton != null) {
            sortButton.setOnClickListener(new FrontpageClickListener(contextThemeWrapper, this, 1));
        }
        // A season key passed in the launch intent opens that season directly; it is then removed
        // so recreating the view does not open it again.
        String stringExtra = requireActivity().getIntent().getStringExtra("seasonKey");
        if (stringExtra != null) {
            SeasonDetails.Companion.open(getContext(), stringExtra);
            requireActivity().getIntent().removeExtra("seasonKey");
        } else {
            // The introduction is only offered when no season was requested and the terms have not
            // been agreed; a missing flag counts as not agreed.
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Q3.h_2.b(defaultSharedPreferences, "PreferenceManager.getDef\u2026aredPreferences(activity)");
            if (!defaultSharedPreferences.getBoolean(PreferenceKey.TermsAgreed.getRawValue(), false)) {
                openIntroduction();
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Q3.h_2.f(view, "view");
        super.onViewCreated(view, bundle);
        // The same handler is added under four names; strings updates only trigger a redraw, not a
        // rebuild.
        NotificationCenter.Companion.getInstance().add(NotificationCenter.Name.SeasonsUpdated, this.resourceUpdateHandler);
        NotificationCenter.Companion.getInstance().add(NotificationCenter.Name.EventsUpdated, this.resourceUpdateHandler);
        NotificationCenter.Companion.getInstance().add(NotificationCenter.Name.StringsUpdated, this.resourceUpdateHandler);
        NotificationCenter.Companion.getInstance().add(NotificationCenter.Name.DownloadsUpdated, this.resourceUpdateHandler);
    }
}
