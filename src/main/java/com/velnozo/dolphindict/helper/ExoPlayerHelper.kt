/*
 * Plays one word's audio at a time through a single ExoPlayer that lives as long as this helper.
 * prepare() swaps in a listener tied to the new URL and marks the helper unprepared. It then gives
 * the player a progressive source, either from a file supplied by the cache helper or straight
 * from the URL, and the listener sets prepared once that media reaches READY or ENDED. replay()
 * restarts the media from zero, but only for the URL last prepared and only once it is ready; each
 * of its callbacks runs at most once. release() frees the player, and nothing here builds a new
 * one.
 */
package com.velnozo.dolphindict.helper

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.Util

class ExoPlayerHelper(private val context: Context) {
    private val cacheHelper = WavFileCacheHelper(context)
    private val bandwidthMeter = DefaultBandwidthMeter()
    private val extractorsFactory = DefaultExtractorsFactory()
    private val trackSelectionFactory = AdaptiveTrackSelection.Factory()
    private val trackSelector = DefaultTrackSelector(trackSelectionFactory)
    /**
     * Reports transfers of the data sources built below; it is its own DefaultBandwidthMeter
     * instance.
     */
    private val transferListener: TransferListener = DefaultBandwidthMeter()
    private val dataSourceFactory = DefaultDataSourceFactory(
            context,
            Util.getUserAgent(context, "dolphin"),
            transferListener)
    /**
     * One player for the helper's whole life; each prepare() gives it new media rather than
     * building a new player.
     */
    private var player: SimpleExoPlayer = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(DefaultLoadControl()).build()
    /**
     * False from each prepare() until this URL's media reports READY or ENDED, and again after a
     * playback error or a failed cache; replay() refuses to play while it is false.
     */
    private var prepared = false
    /**
     * One-shot callbacks set by replay(); each is cleared after it runs, so a later end or error
     * does not call it twice.
     */
    private var completionCallback: (() -> Unit)? = null
    private var errorCallback: (() -> Unit)? = null
    private var eventListener: MyEventListener? = null
    /**
     * The URL whose media the shared player was last given; while a new URL loads, the player
     * still holds the previous word's media.
     */
    private var loadedUrl: String? = null

    /**
     * playWhenReady starts playback as soon as the media is ready; useCache routes the URL through
     * cacheHelper, whose success callback gives a local file for the player to read.
     */
    fun prepare(mediaUrl: String, playWhenReady: Boolean = false, useCache: Boolean = true) {
        // remove old listener
        eventListener?.let { player.removeListener(it) }
        // add new listener
        eventListener = object : MyEventListener(mediaUrl) {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Events of the previous word's media, still on the player while this URL loads,
                // are ignored.
                if (url != loadedUrl) return
                when (playbackState) {
                    Player.STATE_READY -> {
                        prepared = true
                    }
                    Player.STATE_ENDED -> {
                        prepared = true
                        // Pausing and rewinding leave the player ready at position zero, so
                        // replay() only has to seek and set playWhenReady again.
                        player.setPlayWhenReady(false)
                        player.seekTo(0L)
                        // do something if complete
                        completionCallback?.invoke()
                        completionCallback = null
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                // Same URL filter as the state handler; a failure on the current media clears
                // prepared, so replay() reports errors until the next prepare().
                if (url != loadedUrl) return
                prepared = false
                // do something if error
                errorCallback?.invoke()
                errorCallback = null
            }
        }
        // The !! holds because eventListener was assigned just above.
        player.addListener(eventListener!!)
        // Cleared before loading so that a replay() during the load fails at once through onError
        // instead of playing the old media.
        prepared = false
        // cache or not
        if (useCache) {
            // loadedUrl is set only when the cached file arrives, so until then the new listener
            // ignores every event; if caching fails, prepared stays false and the player keeps its
            // old media.
            cacheHelper.cache(mediaUrl, { file ->
                val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)))
                // Set before player.prepare() so the READY event from this source already passes
                // the listener's URL check.
                loadedUrl = mediaUrl
                player.prepare(mediaSource)
                player.setPlayWhenReady(playWhenReady)
            }, {
                prepared = false
            })
        } else {
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                    .createMediaSource(MediaItem.fromUri(Uri.parse(mediaUrl)))
            loadedUrl = mediaUrl
            player.prepare(mediaSource)
            player.setPlayWhenReady(playWhenReady)
        }
    }

    fun replay(url: String?, onComplete: (() -> Unit)?, onError: (() -> Unit)?) {
        // Example: after prepare("a") reaches READY, a call to prepare("b") makes replay("a") fail
        // the URL check and replay("b") fail until b is ready; in both cases onError runs at once
        // and no callback is stored.
        if (!prepared || url != eventListener?.url) {
            onError?.invoke()
            return
        }
        completionCallback = onComplete
        errorCallback = onError
        player.seekTo(0L)
        player.setPlayWhenReady(true)
    }

    fun release() {
        player.release()
    }

    /**
     * Adapter with empty bodies for the listener methods, so prepare() overrides only the two it
     * needs; url records which media the listener belongs to.
     */
    open class MyEventListener(val url: String) : Player.EventListener {
        override fun onPositionDiscontinuity(reason: Int) {
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
        }

        override fun onPlayerError(error: ExoPlaybackException) {
        }

        override fun onLoadingChanged(isLoading: Boolean) {
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        }
    }
}
