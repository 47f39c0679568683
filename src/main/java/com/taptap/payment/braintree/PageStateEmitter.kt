/*
 * Drives the view model's task queue from the page states it collects. LOADING runs queued tasks
 * one at a time until the channel is empty and then sends COMPLETED. COMPLETED sends LOADING again
 * if tasks arrived meanwhile.
 */
package com.taptap.payment.braintree

import com.taptap.payment.braintree.BraintreeWebActivityViewModel.PageState
import kotlinx.coroutines.flow.FlowCollector

class PageStateEmitter(private val viewModel: BraintreeWebActivityViewModel) :
    FlowCollector<PageState> {
    override suspend fun emit(value: PageState) {

        when (value) {
            PageState.LOADING -> {
                val channel = viewModel.channel
                // Run queued tasks one after another until the channel is drained
                while (true) {
                    // Emptiness is checked before each receive, so COMPLETED is sent only once the
                    // queue is seen empty.
                    if (channel.isEmpty) {
                        viewModel.sendPageState(PageState.COMPLETED)
                        break
                    }
                    val result = channel.tryReceive()
                    val task = result.getOrNull()

                    if (task != null) {
                        // A task may return no job; a returned job is joined, so the next task
                        // never starts before this one finishes.
                        val job = task.invoke()
                        job?.join()
                    }
                }
            }

            PageState.COMPLETED -> {
                // Catches tasks queued after the drain loop ended and restarts it through LOADING.
                if (viewModel.channel.isEmpty.not()) {
                    viewModel.sendPageState(PageState.LOADING)
                }
            }

            else -> {
            }
        }
    }
}
