/*
 * Builds the base environment configuration in one of three ways: from the default environment
 * list alone, from that list plus resource ids for display name, URL and public key, or from a
 * single given environment.
 */
package app.ble

import com.assaabloy.mobilekeys.api.tsm.Environment

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * An environment configuration built from the default environments,
 * from resource ids, or from a single passed environment.
 */
class EnvironmentConfig : BaseEnvironmentConfig {

    private val logger: Logger = LoggerFactory.getLogger(EnvironmentConfig::class.java)
    constructor() : super(Environments.DEFAULT)

    /**
     * The trailing false is passed to the base constructor unchanged, next to the three resource
     * ids.
     */
    constructor(
        displayNameResourceId: Int,
        urlResourceId: Int,
        publicKeyResourceId: Int
    ) : super(
        Environments.DEFAULT,
        displayNameResourceId,
        urlResourceId,
        publicKeyResourceId,
        false
    )

    /**
     * The single environment becomes a one-element list, so the defaults are not used here.
     */
    constructor(environment: Environment) : super(listOf(environment)) {
        environment.displayName()
        environment.url()
        environment.publicKey()
    }

    companion object {
        @JvmField
        var name: String = StringDecoder.decode("", '0', '\u0000')
    }
}
