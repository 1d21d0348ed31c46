package app.ble

import com.assaabloy.mobilekeys.api.tsm.Environment

/** The server environments to choose from; no member is called. */
open class BaseEnvironmentConfig(
    environments: List<Environment>,
    displayNameResourceId: Int = 0,
    urlResourceId: Int = 0,
    publicKeyResourceId: Int = 0,
    fromResources: Boolean = false
)
