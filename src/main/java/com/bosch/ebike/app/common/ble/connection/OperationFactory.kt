package com.bosch.ebike.app.common.ble.connection

import android.bluetooth.BluetoothGatt

/**
 * Factory for creating operations based on operation type
 */
object OperationFactory {

    /**
     * Operation interface for creating specific operation instances
     */
    sealed interface Operation

    /**
     * Operation type enumeration
     */
    enum class OperationType {
        REQUEST_DIS_DATA,
        INIT_BSS_SERVICE,
        READ_MCSP_SERVICE_META_DATA,
        INIT_MCSP_SERVICE,
        INITIAL_OPERATIONS_COMPLETED,
    }

    /**
     * Data structures for each operation type
     */
    class DisDataOperation(val gatt: BluetoothGatt) : Operation

    class BssInitOperation(val gatt: BluetoothGatt) : Operation

    class McspMetaDataOperation(val gatt: BluetoothGatt) : Operation

    class McspInitOperation(val gatt: BluetoothGatt) : Operation

    class InitCompletedOperation(val gatt: BluetoothGatt) : Operation

    /**
     * Factory method to create operation based on type
     */
    fun createOperation(operationType: OperationType, bluetoothGatt: BluetoothGatt): Operation {
        return when (operationType) {
            OperationType.REQUEST_DIS_DATA -> DisDataOperation(bluetoothGatt)
            OperationType.INIT_BSS_SERVICE -> BssInitOperation(bluetoothGatt)
            OperationType.READ_MCSP_SERVICE_META_DATA -> McspMetaDataOperation(bluetoothGatt)
            OperationType.INIT_MCSP_SERVICE -> McspInitOperation(bluetoothGatt)
            OperationType.INITIAL_OPERATIONS_COMPLETED -> InitCompletedOperation(bluetoothGatt)
        }
    }
}
