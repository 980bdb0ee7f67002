/*
 * Checks that the SMB1 port starts from a 40,976-byte iNES file whose data after the 16-byte
 * header has the accepted CRC-32. The port is given the ROM, config and mods paths, and the menu
 * saves, loads and closes. A wrong size or checksum is refused by its number.
 */
package com.sytanex.nebulos.core.smb1

import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.Cart
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Smb1ActivityTest {

    @Test
    fun aDumpWithTheChecksumStartsTheEngineAndTheMenuSavesLoadsAndCloses() {
        // The file is 16 header bytes plus 40,960 data bytes. forceCrc32 then alters the data so
        // that the CRC-32 from offset 16 equals the accepted value.
        val rom = Cart.image("Super Mario Bros.nes", 40976, byteArrayOf(0x4E, 0x45, 0x53, 0x1A))
        rom.writeBytes(rom.readBytes().also { Cart.forceCrc32(it, 16, 0xd445f698L) })
        Cart.stage("smb1", "SuperMarioBrosRecomp")
        val a = Cart.start(Smb1Activity::class.java, Cart.intent(Smb1Core.INSTANCE, rom, System.NES))
        val data = File(Cart.app.filesDir, "smb1")
        assertEquals(
            listOf(rom.path, "--config", File(data, "config.ini").path, "--mods-root", File(data, "mods").path),
            Cart.arguments { a.arguments },
        )
        Cart.saveLoadClose(a)
    }

    @Test
    fun anotherDumpIsRefusedWithItsChecksum() {
        assertEquals(
            "This is not the supported ROM.\n\nThe port needs the World / US release of Super Mario Bros. (.nes). " +
                "Choose another engine for this game to play other versions.\n\nThis file: 40975 bytes",
            Smb1Files.INSTANCE.checkRom(Cart.image("x.nes", 40975)),
        )
        val odd = Cart.image("y.nes", 40976)
        // The CRC-32 covers bytes 16 to 40,975 and is printed as eight lowercase hex digits.
        assert(Smb1Files.INSTANCE.checkRom(odd)!!.endsWith("This file: checksum " + "%08x".format(java.util.zip.CRC32().apply { update(odd.readBytes(), 16, 40960) }.value)))
    }
}
