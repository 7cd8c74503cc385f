package com.pelmerel.robocarpoli;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.GeneratedAppGlideModule;
import com.bumptech.glide.b_2;
import com.bumptech.glide.c_2;

import java.io.File;

public final class GlideApp {
    public static File getPhotoCacheDir(Context context) {
        // Uses the default image cache folder name; the overload below takes a custom name.
        return b_2.c(context, "image_manager_disk_cache");
    }

    public static File getPhotoCacheDir(Context context, String cacheName) {
        return b_2.c(context, cacheName);
    }

    /**
     * Replaces the shared instance under the class lock, tearing down any existing one first so
     * two never live at once.
     */
    @Deprecated
    @SuppressLint({"VisibleForTests"})
    public static void init(b_2 instance) {
        synchronized (b_2.class) {
            if (b_2.l != null) {
                b_2.f();
            }
            b_2.l = instance;
        }
    }

    @SuppressLint({"VisibleForTests"})
    public static void init(Context context, c_2 builder) {
        // The generated module is resolved before the lock is taken; only the teardown and set-up
        // steps run while it is held.
        GeneratedAppGlideModule module = b_2.b(context);
        synchronized (b_2.class) {
            if (b_2.l != null) {
                b_2.f();
            }
            b_2.e(context, builder, module);
        }
    }

    @SuppressLint({"VisibleForTests"})
    public static void tearDown() {
        b_2.f();
    }

    public static GlideRequests with(Context context) {
        return (GlideRequests) b_2.d(context).f(context);
    }

    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) b_2.d(fragment.getContext()).g(fragment);
    }

    private GlideApp() {
    }

    @Deprecated
    public static GlideRequests with(android.app.Fragment fragment) {
        return (GlideRequests) b_2.d(fragment.getActivity()).e(fragment);
    }

    public static GlideRequests with(androidx.fragment.app.A_2 fragmentActivity) {
        return (GlideRequests) b_2.d(fragmentActivity).h(fragmentActivity);
    }

    public static b_2 get(Context context) {
        return b_2.a(context);
    }

    /**
     * Picks the request manager whose lifecycle matches the view: the application one on a
     * background thread or when no activity is found, otherwise the nearest enclosing fragment,
     * falling back to the activity.
     */
    public static GlideRequests with(View view) {
        com.bumptech.glide.l_2 requestManager;
        A0.j_2 retriever = b_2.d(view.getContext());
        retriever.getClass();
        if (H0.o_2.h()) {
            requestManager = retriever.f(view.getContext().getApplicationContext());
        } else {
            O2.c_2.f(view.getContext(), "Unable to obtain a request manager for a view without a Context");
            Activity activity = A0.j_2.a(view.getContext());
            if (activity == null) {
                requestManager = retriever.f(view.getContext().getApplicationContext());
            } else if (activity instanceof androidx.fragment.app.A_2) {
                androidx.fragment.app.A_2 fragmentActivity = (androidx.fragment.app.A_2) activity;
                p.b_2 supportFragments = retriever.h;
                // The shared lookup map is cleared before and after each use, so no views or
                // fragments remain referenced between calls.
                supportFragments.clear();
                A0.j_2.c(fragmentActivity.getSupportFragmentManager().c.f(), supportFragments);
                View contentView = fragmentActivity.findViewById(android.R.id.content);
                Fragment fragment = null;
                // Walks up the parents until a view owned by a fragment is found, the content root
                // is reached, or a parent is no longer a View.
                while (!view.equals(contentView)) {
                    fragment = (Fragment) supportFragments.getOrDefault(view, (Object) null);
                    if (fragment != null || !(view.getParent() instanceof View)) {
                        break;
                    }
                    view = (View) view.getParent();
                }
                supportFragments.clear();
                requestManager = fragment != null ? retriever.g(fragment) : retriever.h(fragmentActivity);
            } else {
                p.b_2 platformFragments = retriever.i;
                platformFragments.clear();
                A0.j_2.b(activity.getFragmentManager(), platformFragments);
                View contentView = activity.findViewById(android.R.id.content);
                android.app.Fragment platformFragment = null;
                while (!view.equals(contentView)) {
                    platformFragment = (android.app.Fragment) platformFragments.getOrDefault(view, (Object) null);
                    if (platformFragment != null || !(view.getParent() instanceof View)) {
                        break;
                    }
                    view = (View) view.getParent();
                }
                platformFragments.clear();
                requestManager = platformFragment == null ? retriever.d(activity) : retriever.e(platformFragment);
            }
        }
        return (GlideRequests) requestManager;
    }
}
