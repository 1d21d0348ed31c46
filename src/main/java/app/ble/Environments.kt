package app.ble

import com.assaabloy.mobilekeys.api.tsm.Environment

object Environments {
    /** The maker's own server environments are not known here: none. */
    val DEFAULT: List<Environment> = emptyList()
}
