/*
 * ViewModel factory that builds a PlayerViewModel with new repository and request-factory
 * instances and the current RDC-source experiment flag.
 */
package com.belvodex.kktv.ui.page.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.playback.PlaybackRequestFactory
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel
import experiment.RecommendationExperiment
import repository.RelatedTitleRepository
import repository.DefaultRepository

class PlayerViewModelFactory : ViewModelProvider.Factory {

    /**
     * modelClass is ignored and a PlayerViewModel is always returned, cast to T. Request only
     * PlayerViewModel from this factory, or the caller gets a ClassCastException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return PlayerViewModel(
            RelatedTitleRepository(),
            PlaybackRequestFactory(),
            DefaultRepository(),
            RecommendationExperiment.isRdcSource()
        ) as T
    }

}
