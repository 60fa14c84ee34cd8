package com.velmevex.consultdiag.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Хранилище настроек приложения (Jetpack DataStore Preferences), одно на процесс. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
