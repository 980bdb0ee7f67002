package com.sytanex.nebulos.api.input

import android.os.Build
import android.view.InputDevice

/**
 * A connected input device, as reported by [InputDevice].
 *
 * Hardware ids ([vendorId]/[productId]) are the preferred identity;
 * devices that report zeros fall back to the device name.
 */
data class DeviceInfo(
    val name: String,
    val vendorId: Int = 0,
    val productId: Int = 0,
    val descriptor: String = "",
    val deviceId: Int = -1,
    /**
     * The host the app is running on (Build.MANUFACTURER / Build.MODEL),
     * used by [DeviceProfiles.forDevice] to recognize handhelds.
     */
    val hostManufacturer: String = "",
    val hostModel: String = "",
) {
    /**
     * Per-make/model key. Two identical controllers share a key.
     */
    val key: String
        get() = if (vendorId != 0 || productId != 0) {
            "v${vendorId}p${productId}"
        } else {
            "n_" + name.lowercase().replace(Regex("[^a-z0-9]+"), "_")
        }

    /**
     * getDevice returns null for an id whose device went away between the two calls; mapNotNull
     * drops it.
     */
    companion object {
        /** All currently attached, non-virtual gamepad/joystick devices. */
        fun connected(): List<DeviceInfo> =
            InputDevice.getDeviceIds().toList()
                .mapNotNull(InputDevice::getDevice)
                .filter { device ->
                    (device.sources and inputSourceGamepadOrJoystick and InputDevice.SOURCE_CLASS_MASK.inv()) != 0 &&
                        !device.isVirtual
                }
                .map(::from)

        /**
         * Null name or descriptor becomes empty. The host fields come from Build, so every device
         * reports the same host.
         */
        fun from(device: InputDevice): DeviceInfo = DeviceInfo(
            name = device.name ?: "",
            vendorId = device.vendorId,
            productId = device.productId,
            descriptor = device.descriptor ?: "",
            deviceId = device.id,
            hostManufacturer = Build.MANUFACTURER ?: "",
            hostModel = Build.MODEL ?: "",
        )

        /**
         * Any overlapping bit outside the class bits passes the filter, so a device reporting only
         * one of these sources is kept, and a keyboard, which shares only the button class bit, is not.
         */
        private const val inputSourceGamepadOrJoystick = InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK
    }
}
