package app.media

import androidx.lifecycle.MutableLiveData

/**
 * Emits the state together with the data as one pair; the message is kept only in the field.
 */
class ResultLiveData<D> : MutableLiveData<Pair<Int, D?>>() {
    @ResultState
    var state = STATE_INIT
        private set
    private var message: String? = null

    /**
     * Set or change state.
     */
    fun setState(@ResultState state: Int = STATE_LOADED,
                 data: D? = null,
                 msg: String? = null) {
        this.state = state
        this.message = msg
        // Assigning value is LiveData's setValue, so it must run on the main thread.
        value = state to data
    }

    /**
     * Set or change to loading state.
     */
    fun setLoading() {
        setState(STATE_LOADING)
    }

    /**
     * Set or change to error state.
     */
    fun setError() {
        setState(STATE_ERROR)
    }

    /**
     * Set or change message with the given state.
     */
    fun setStatusMessage(msg: String?, @ResultState state: Int = 6) {
        // The default state 6 lies outside STATE_INIT..STATE_ERROR.
        setState(state, msg = msg)
    }

    /**
     * Set or change data with success state.
     */
    fun setSuccess(data: D?) {
        // Coming from any other state, observers first get a loading emission and then the loaded
        // one.
        if (state != STATE_LOADED) setLoading()
        setState(STATE_LOADED, data)
    }

    fun setEmpty() {
        setState(STATE_EMPTY)
    }

    companion object {
        const val STATE_INIT = 1
        const val STATE_LOADING = 2
        const val STATE_LOADED = 3
        const val STATE_EMPTY = 4
        const val STATE_ERROR = 5
    }
}
