/*
 * The UUIDs of the desktop's GATT service and of its four characteristics.
 */
package com.selmetra.android.data

import java.util.UUID

object BleConstants {
    val SERVICE_UUID: UUID = UUID.fromString("991a4bed-ec39-48ad-9bb8-a5d7162391c7")
    val READ_CHARACTERISTIC_UUID: UUID = UUID.fromString("ae050608-c040-4e76-a1fd-99ae7f70e366")
    val WRITE_CHARACTERISTIC_UUID: UUID = UUID.fromString("44844c2e-37a6-476f-8253-ff06b2b2d09e")
    val WRITE_NO_RESPONSE_CHARACTERISTIC_UUID: UUID = UUID.fromString("f6724b93-d01f-4cd9-8e8b-447e83a8db88")
    val NOTES_CHARACTERISTIC_UUID: UUID = UUID.fromString("e3c8b7dc-5bdb-43dd-977a-dab28deacbcb")
}
