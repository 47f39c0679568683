package com.taptap.payment.braintree

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The web page's state, and the queue of tasks that PageStateEmitter runs one after another while it is
 * LOADING; it turns COMPLETED when the queue is empty.
 */
class BraintreeWebActivityViewModel : ViewModel() {

    enum class PageState { LOADING, FAILED, COMPLETED }

    /** A task returns the job to wait for before the next one runs, or null. */
    val channel = Channel<() -> Job?>(Channel.UNLIMITED)

    private val _pageState = MutableStateFlow(PageState.COMPLETED)
    val pageState: StateFlow<PageState> = _pageState

    init {
        viewModelScope.launch { _pageState.collect(PageStateEmitter(this@BraintreeWebActivityViewModel)) }
    }

    fun sendPageState(state: PageState) {
        _pageState.value = state
    }

    /** Queues a task and starts the queue. */
    fun runTask(task: () -> Job?) {
        channel.trySend(task)
        sendPageState(PageState.LOADING)
    }
}
