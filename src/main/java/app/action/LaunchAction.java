/*
 * Base for parcelable actions that also serve as click listeners: a click launches the action with
 * the clicked view's Context.
 */
package app.action;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;

public abstract class LaunchAction implements View.OnClickListener, Parcelable {

    public abstract void launch(Context context);

    @Override
    public void onClick(View v) {
        launch(v.getContext());
    }
}
