package app.ble

import java.util.UUID

/** The GATT layout a BleGattServer offers: one service with one characteristic per page. */
class GattProfile(
    val pages: ByteArray,
    val serviceBase: UUID,
    val characteristicBase: UUID,
    val descriptorUuid: String
)
