/*
 * Publishes titles, episodes and their related people, genres, themes and providers to Firebase
 * App Indexing, and builds view and watch actions for them. All state is static in the companion
 * object, and init must run first. It sets the lateinit appIndex and the three URL format
 * patterns, and every URL is made by formatting one of those patterns with a single id. Display
 * names come from StringProvider templates filled with title, serial or episode names.
 * EpisodeLocator decides whether an episode belongs to a title, and that check gates the
 * continue-watch text and the watch action.
 */
package app.media

import android.content.Context
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.Indexable
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import app.base.AppStrings
import resource.StringProvider
import app.ui3.ImageSizeHelper

class AppIndexer {
    companion object {
        /**
         * Assigned only in init; clearIndex, updateEpisodeIndex or indexTitles called before init
         * throw UninitializedPropertyAccessException.
         */
        private lateinit var appIndex: FirebaseAppIndex

        /**
         * Each pattern takes one id argument: titleDetailUrl gets a title id, playbackUrl an
         * episode id or a title id, collectionUrl a cast, director, writer, genre, theme or
         * provider id.
         */
        private var titleDetailUrl = ""
        private var playbackUrl = ""
        private var collectionUrl = ""

        /**
         * Returns an empty string when EpisodeLocator does not find the episode in the title;
         * otherwise the template is chosen by title type, and unknown types fall back to the film
         * wording.
         */
        private fun buildContinueWatchText(title: Title, episode: Episode): String {
            val locator = EpisodeLocator(title, episode)
            if (locator.isFound()) {
                return when (title.type) {
                    TitleCompact.Type.FILM -> String.format(StringProvider.getInstance().getString(AppStrings.continue_watch_film), title.name)
                    // Serials need the serial's name too, taken from title.serials at the index
                    // the locator found, so the template receives three arguments.
                    TitleCompact.Type.SERIALS -> String.format(
                        StringProvider.getInstance().getString(AppStrings.continue_watch_serial), title.name, title.serials[locator.serialIndex].name,
                        episode.name
                    )
                    TitleCompact.Type.MINI_SERIALS -> String.format(
                        StringProvider.getInstance().getString(AppStrings.continue_watch_mimi_serial), title.name, episode.name
                    )
                    else -> String.format(StringProvider.getInstance().getString(AppStrings.continue_watch_film), title.name)
                }
            }
            return ""
        }

        /**
         * Builds a view action for the title's detail URL; setUpload(false) is passed to the
         * action metadata.
         */
        fun buildViewAction(title: TitleCompact): Action {
            val action = Action.Builder(Action.Builder.VIEW_ACTION).setObject(title.name, String.format(titleDetailUrl, title.id)).setMetadata(
                Action.Metadata.Builder().setUpload(false)
            ).build()
            return action
        }

        /**
         * Returns null when the episode is not found, so callers must handle a missing action; the
         * locator check runs again inside buildContinueWatchText.
         */
        fun buildWatchAction(title: Title, episode: Episode): Action? {
            if (EpisodeLocator(title, episode).isFound()) {
                val action = Action.Builder(Action.Builder.WATCH_ACTION).setObject(
                    buildContinueWatchText(title, episode), String.format(playbackUrl, episode.id)
                ).setMetadata(Action.Metadata.Builder().setUpload(false)).build()
                return action
            }
            return null
        }

        fun init(context: Context, titleDetail: String, playback: String, collection: String) {
            appIndex = FirebaseAppIndex.getInstance(context)
            this.titleDetailUrl = titleDetail
            this.playbackUrl = playback
            this.collectionUrl = collection
        }

        fun clearIndex() {
            appIndex.removeAll()
        }

        /**
         * Unlike buildWatchAction, this does not check the locator, so an episode not found in the
         * title is indexed with an empty name.
         */
        fun updateEpisodeIndex(title: Title, episode: Episode) {
            appIndex.update(
                Indexable.Builder().setName(buildContinueWatchText(title, episode)).setUrl(String.format(playbackUrl, episode.id)).setImage(
                    ImageSizeHelper.getInstance().getHighDensityImageUrl(episode.still)
                ).build()
            )
        }

        /**
         * Gathers every entry for all titles and sends them in one update call. Per title it adds
         * a detail entry, a watch entry, then one entry for each cast member, director, writer,
         * genre, theme and provider; e.g. two casts, one director and one genre give 2 + 2 + 1 = 5
         * entries. With no titles, update gets an empty array.
         */
        fun indexTitles(vararg titles: Title) {
            val indexables = mutableListOf<Indexable>()
            for (t in titles) {
                val titleDetail = Indexable.Builder().setName(String.format(StringProvider.getInstance().getString(AppStrings.indexing_visit_title_detail), t.name))
                    .setUrl(String.format(titleDetailUrl, t.id)).setImage(ImageSizeHelper.getInstance().getDefaultImageUrl(t.cover)).setDescription(t.summary)
                    .setKeywords(t.name, *t.aliases.toTypedArray()).build()
                indexables.add(titleDetail)

                val watch = Indexable.Builder().setName(String.format(StringProvider.getInstance().getString(AppStrings.indexing_play_title), t.name))
                    .setUrl(String.format(playbackUrl, t.id))
                // The image is set only when a still exists, which keeps stills[0] from throwing
                // on an empty list.
                if (t.stills.isNotEmpty()) {
                    watch.setImage(ImageSizeHelper.getInstance().getDefaultImageUrl(t.stills[0]))
                }
                watch.setDescription(t.summary).setKeywords(t.name, *t.aliases.toTypedArray())
                indexables.add(watch.build())

                //casts
                for (cast in t.casts) {
                    val c = Indexable.Builder().setName(String.format(StringProvider.getInstance().getString(AppStrings.indexing_cast), cast.name))
                        .setUrl(String.format(collectionUrl, cast.id)).setKeywords(cast.name).build()
                    indexables.add(c)
                }
                //directors
                for (cast in t.directors) {
                    val d = Indexable.Builder().setName(String.format(StringProvider.getInstance().getString(AppStrings.indexing_director), cast.name))
                        .setUrl(String.format(collectionUrl, cast.id)).setKeywords(cast.name).build()
                    indexables.add(d)
                }
                for (cast in t.writers) {
                    val w = Indexable.Builder().setName(String.format(StringProvider.getInstance().getString(AppStrings.indexing_writer), cast.name))
                        .setUrl(String.format(collectionUrl, cast.id)).setKeywords(cast.name).build()
                    indexables.add(w)
                }
                for (cast in t.genres) {
                    val w = Indexable.Builder().setName(String.format(StringProvider.getInstance().getString(AppStrings.indexing_genre), cast.name))
                        .setUrl(String.format(collectionUrl, cast.id)).setKeywords(cast.name).build()
                    indexables.add(w)
                }
                for (cast in t.themes) {
                    val w = Indexable.Builder().setName(String.format(StringProvider.getInstance().getString(AppStrings.indexing_themes), cast.name))
                        .setUrl(String.format(collectionUrl, cast.id)).setKeywords(cast.name).build()
                    indexables.add(w)
                }
                for (cast in t.contentProviders) {
                    val w = Indexable.Builder().setName(String.format(StringProvider.getInstance().getString(AppStrings.indexing_provider), cast.name))
                        .setUrl(String.format(collectionUrl, cast.id)).setKeywords(cast.name).build()
                    indexables.add(w)
                }
            }
            appIndex.update(*indexables.toTypedArray())
        }
    }
}
