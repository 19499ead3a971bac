/*
 * Stores a VehicleType as its exact constant name and reads it back by that name, so stored text
 * must match a constant name exactly.
 */
package com.alvivex.data

import com.alvivex.model.VehicleType

class VehicleTypeConverter {
    fun fromVehicleType(type: VehicleType): String {
        return type.name
    }

    fun toVehicleType(value: String): VehicleType {
        return try {
            VehicleType.valueOf(value)
        } catch (e: Throwable) {
            // Unknown stored values fall back to SUBARU
            VehicleType.SUBARU
        }
    }
}
