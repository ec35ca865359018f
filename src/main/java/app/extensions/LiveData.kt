/*
 * Lets a lifecycle owner observe LiveData by passing a plain lambda.
 */
package app.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

fun <T, L : LiveData<T>> LifecycleOwner.observeLiveData(liveData: L, body: (T) -> Unit) {
    liveData.observe(this, Observer(body))
}
