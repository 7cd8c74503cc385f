/*
 * Decides what opening a product shows. Once ClosureRepository reports that sales have ended, it
 * shows the closure dialog; otherwise it opens ParentalGateFragment for the given product key. The
 * gate uses the tag "ParentalGate" and is not opened again while a fragment with that tag is
 * present.
 */
package com.pelmerel.robocarpoli;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;


import androidx.appcompat.app.AppCompatActivity;
import com.pelmerel.robocarpoli.closure.ClosureDialog;
import com.pelmerel.robocarpoli.closure.ClosureRepository;

public final class ParentalGate {
    private static final String TAG = "ParentalGate";
    public static final ParentalGate.Companion Companion = new ParentalGate.Companion();

    public static final class Companion {
        public final void open(Context context, String productKey) {
            if (ClosureRepository.INSTANCE.getSalesEnded()) {
                // Neither branch acts unless the context is an AppCompatActivity.
                AppCompatActivity activity = context instanceof AppCompatActivity ? (AppCompatActivity) context : null;

                if (activity != null) {
                    ClosureDialog.Companion.show(activity);
                }
            } else {
                AppCompatActivity activity = context instanceof AppCompatActivity ? (AppCompatActivity) context : null;

                if (activity != null) {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();

                    if (fragmentManager != null) {
                        Fragment fragment = fragmentManager.findFragmentByTag("ParentalGate");

                        if (fragment == null) {
                            ParentalGateFragment dialog = new ParentalGateFragment();
                            // The product key is handed to the dialog before show, so it is
                            // already set when the fragment manager attaches the dialog.
                            dialog.setProductKey(productKey);
                            dialog.show(fragmentManager, "ParentalGate");
                        }
                    }
                }
            }

        }

        private Companion() {
        }
    }
}
