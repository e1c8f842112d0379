package com.welrovan.smart.android.dytheme.vm

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper that passes on only non-blank strings.
 */
class SearchViewModelNotBlankFilter(private val upstream: Flow<String>) : Flow<String> {
    /**
     * Drops empty and whitespace-only strings before they reach the collector; every other value
     * passes through unchanged and in order.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        // "  " and "\t" are dropped, while " a " passes untrimmed. Values are emitted inside
        // upstream's collect, so a slow collector also holds back upstream.
        upstream.collect { if (it.isNotBlank()) collector.emit(it) }
    }
}
