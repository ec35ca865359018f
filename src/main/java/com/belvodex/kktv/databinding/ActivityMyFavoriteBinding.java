/*
 * Wraps the inflated activity_my_favorite root and looks up three child views by id, once, in the
 * constructor. inflate is the only way to build a binding, and getRoot hands back that
 * ConstraintLayout.
 */
package com.belvodex.kktv.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.belvodex.kktv.R;
import com.belvodex.kktv.ui.adapter.player.NeedLoginView;

/**
 * Binding for the activity_my_favorite layout: the views MyFavoriteActivity reaches through it.
 */
public final class ActivityMyFavoriteBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final View background;

    @NonNull
    public final NeedLoginView loginView;

    @NonNull
    public final View layoutSorting;

    private ActivityMyFavoriteBinding(@NonNull ConstraintLayout rootView) {
        this.rootView = rootView;
        this.background = rootView.findViewById(R.id.background);
        this.loginView = rootView.findViewById(R.id.loginView);
        this.layoutSorting = rootView.findViewById(R.id.layoutSorting);
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMyFavoriteBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with a null parent and attachToRoot false, so the root carries no parent layout
        // params. The cast requires the layout's root element to be a ConstraintLayout.
        return new ActivityMyFavoriteBinding((ConstraintLayout) inflater.inflate(R.layout.activity_my_favorite, null, false));
    }
}
