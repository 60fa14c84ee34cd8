package com.velmevex.consultdiag.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a fresh upstream collection, mapping every snapshot through its own
 * collector.
 */
class SettingsRepositorySpecialMapFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<PersistedState> {
    override suspend fun collect(collector: FlowCollector<PersistedState>) {
        upstream.collect(SettingsRepositorySpecialMapCollector(collector, repository))
    }

}
