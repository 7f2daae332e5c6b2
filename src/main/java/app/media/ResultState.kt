/*
 * Limits an Int to one of ResultLiveData's five STATE_ constants; with source retention the check
 * is made by tools at build time only.
 */
package app.media

import androidx.annotation.IntDef

/** The states of a ResultLiveData. */
@IntDef(
    ResultLiveData.STATE_INIT,
    ResultLiveData.STATE_LOADING,
    ResultLiveData.STATE_LOADED,
    ResultLiveData.STATE_EMPTY,
    ResultLiveData.STATE_ERROR
)
@Retention(AnnotationRetention.SOURCE)
annotation class ResultState
