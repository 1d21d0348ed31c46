package app.ble

import android.content.Context
import android.preference.PreferenceManager

/** The app's key store over its default preferences. */
class KeyProviderImpl(context: Context) : SecureKeyStorage(PreferenceManager.getDefaultSharedPreferences(context))
