/*
 * Binds the learning-list layout, a ConstraintLayout root with two required text views, to typed
 * fields so callers need no findViewById calls of their own. inflate builds the layout and hands
 * it to bind, which looks up each child and fails fast when one is missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvodex.kktv.R;

public final class ViewLearningListBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView textMain;

    @NonNull
    public final TextView textSecond;

    private ViewLearningListBinding(@NonNull ConstraintLayout rootView, @NonNull TextView textMain,
            @NonNull TextView textSecond) {
        this.rootView = rootView;
        this.textMain = textMain;
        this.textSecond = textSecond;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewLearningListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false and then calling addView keeps the returned root the
        // inflated layout itself rather than the parent.
        View root = inflater.inflate(R.layout.view_learning_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewLearningListBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block lets each failed lookup jump straight to the error path. id always
        // holds the ID that was tried last, so the message names the first missing view.
        missingId: {
            id = R.id.text_main;
            TextView textMain = ViewBindings.findChildViewById(rootView, id);
            if (textMain == null) {
                break missingId;
            }

            id = R.id.text_second;
            TextView textSecond = ViewBindings.findChildViewById(rootView, id);
            if (textSecond == null) {
                break missingId;
            }

            // The cast assumes the layout root is a ConstraintLayout; any other root type throws a
            // ClassCastException here.
            return new ViewLearningListBinding((ConstraintLayout) rootView, textMain, textSecond);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // For example, if text_second is absent the message ends with that view's full resource
        // name, taken from the root's Resources.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
