package di

import android.app.Application
import androidx.fragment.app.Fragment
import dagger.BindsInstance
import dagger.Component

/**
 * The app's Dagger component, built by AppBase.initServices; BaseFragment hands a fragment back
 * to it when its view is destroyed.
 */
@Component
interface AppComponent {

    fun unregister(fragment: Fragment)

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance application: Application): AppComponent
    }
}
