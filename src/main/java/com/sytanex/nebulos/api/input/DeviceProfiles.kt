package com.sytanex.nebulos.api.input

/**
 * Built-in profile table: maps a device (vendor id, name, host) to an
 * [InputProfile]. Vendor ids win when present; names and the host are
 * the fallback.
 */
object DeviceProfiles {

    const val VENDOR_MICROSOFT = 0x045E
    const val VENDOR_SONY = 0x054C
    const val VENDOR_8BITDO = 0x2DC8
    const val VENDOR_NINTENDO = 0x057E

    val GENERIC = InputProfile.standard("generic", "Generic gamepad")

    /** Best profile for a connected device: built-in table, else [GENERIC]. */
    fun forDevice(info: DeviceInfo): InputProfile {
        // Lowercased so every name and host substring test is case-insensitive.
        val name = info.name.lowercase()
        // Host strings identify handhelds whose built-in pad does not name the device.
        val host = "${info.hostManufacturer} ${info.hostModel}".lowercase()
        // The first matching branch wins. Controller checks come before host checks, so an Xbox
        // pad paired to a handheld gets the Xbox profile. The Nova branch must stay above the
        // general "retroid" branch. The Anbernic regex matches e.g. "rg35xx" or "rg 405".
        return when {
            info.vendorId == VENDOR_MICROSOFT ||
                "xbox" in name || "x-box" in name || "xinput" in name ->
                InputProfile.standard("xinput", "Xbox / XInput controller", FaceLayout.XBOX)

            // "wireless controller" is generic enough to catch other pads; Xbox names are already
            // taken by the branch above.
            info.vendorId == VENDOR_SONY ||
                "dualshock" in name || "dualsense" in name || "wireless controller" in name ||
                "playstation" in name ->
                InputProfile.standard("playstation", "PlayStation controller", FaceLayout.PLAYSTATION)

            // 8BitDo comes before Nintendo, so a pad with the 8BitDo vendor id gets the 8bitdo
            // profile even if its name says "pro controller".
            info.vendorId == VENDOR_8BITDO || "8bitdo" in name ->
                InputProfile.standard("8bitdo", "8BitDo controller", FaceLayout.NINTENDO)

            info.vendorId == VENDOR_NINTENDO ||
                "pro controller" in name || "joy-con" in name ->
                InputProfile.standard("nintendo", "Nintendo controller", FaceLayout.NINTENDO)

            // Handhelds, matched by device name or host; the Nova is checked
            // before the rest of the Retroid family.
            "ayn" in name || "thor" in name || "ayn" in host || "thor" in host ->
                InputProfile.standard("ayn-thor", "AYN Thor", FaceLayout.LABELED)
            "odin" in name || "odin" in host ->
                InputProfile.standard("ayn-odin", "AYN Odin", FaceLayout.LABELED)

            "retroid pocket nova" in host ->
                InputProfile.standard("retroid-nova", "Retroid Pocket Nova", FaceLayout.XBOX)

            "retroid" in name || "retroid" in host ->
                InputProfile.standard("retroid", "Retroid Pocket", FaceLayout.NINTENDO)
            "anbernic" in name || "anbernic" in host ||
                Regex("\\brg ?\\d{2,3}").containsMatchIn("$name $host") ->
                InputProfile.standard("anbernic", "Anbernic", FaceLayout.NINTENDO)

            else -> GENERIC
        }
    }

    /** True when the profile is one of the built-in handheld profiles. */
    fun isKnownHandheld(profile: InputProfile): Boolean =
        profile.id in setOf("ayn-thor", "ayn-odin", "retroid", "retroid-nova", "anbernic")
}
