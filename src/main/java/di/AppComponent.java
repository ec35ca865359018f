package di;

import android.app.Application;

import androidx.fragment.app.Fragment;

import dagger.BindsInstance;
import dagger.Component;

/**
 * The app's Dagger component, built by AppBase.initServices; BaseFragment hands a fragment back to it when its
 * view is destroyed.
 */
@Component
public interface AppComponent {

    void unregister(Fragment fragment);

    @Component.Factory
    interface Factory {
        AppComponent create(@BindsInstance Application application);
    }
}
