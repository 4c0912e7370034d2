/*
 * Extends MediaPlayer and tracks its lifecycle in a State field. Each overridden lifecycle call
 * runs the platform method first and only then calls setInternalState, which subclasses can
 * override to react. As its own listener, the player starts when prepared and releases itself on
 * completion.
 */
package de.miremex.android.main.radio.player

import android.media.MediaPlayer

import de.miremex.android.service.radio.StreamErrorMapping

import java.io.IOException

open class BasePlayer : MediaPlayer(), MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    var state: State = State.Created

    enum class State {
        Created, Preparing, Buffering, Playing, Stopped, Released;

        /**
         * Preparing and Buffering count as active here, along with Playing.
         */
        fun isPlayingOrBuffering() = isBuffering() || isPlaying() || isPreparing()
        private fun isBuffering() = this == Buffering
        fun isPlaying() = this == Playing
        private fun isPreparing() = this == Preparing
    }

    /**
     * Only records the state and does not start any preparation.
     */
    fun preparingStation() {
        setInternalState(State.Preparing)
    }

    override fun onPrepared(player: MediaPlayer) {
        player.start()
    }

    override fun onCompletion(player: MediaPlayer) {
        releasePlayer()
    }

    /**
     * Calls stop only when Playing, then resets and releases, so the state always ends as
     * Released.
     */
    protected fun releasePlayer() {
        if (state.isPlaying()) {
            stop()
        }
        reset()
        release()
        setInternalState(State.Released)

    }

    /**
     * Reset is recorded as Released, because State has no idle value.
     */
    override fun reset() {
        super.reset()
        setInternalState(State.Released)
    }

    override fun start() {
        super.start()
        setInternalState(State.Playing)

    }

    override fun stop() {
        super.stop()
        setInternalState(State.Stopped)
    }

    override fun release() {
        super.release()
        setInternalState(State.Released)
    }

    @Throws(IOException::class, IllegalStateException::class)
    override fun prepare() {
        super.prepare()
        // Buffering is set only after the blocking prepare returns without throwing.
        setInternalState(State.Buffering)
    }

    open fun setInternalState(state: State, error: StreamErrorMapping? = null) {
        this.state = state
    }
}
