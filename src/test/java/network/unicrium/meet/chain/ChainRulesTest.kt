/*
 * Pins the UNM text conversion at 18 decimals and MeetContract's send gas with fixed numbers.
 * Expected values are literals, so any change to the formula or the rounding shows up here.
 */
package network.unicrium.meet.chain

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ChainRulesTest {
    @Test
    fun unmTextConvertsAtEighteenDecimals() {
        // Formatting cuts rather than rounds at four decimals: 1.23456789 UNM shows as 1.2345, and
        // 0.000099999999999999 shows as 0 instead of 0.0001.
        assertEquals("1.2345", Eth.formatUnm(BigInteger("1234567890000000000")))
        assertEquals("1", Eth.formatUnm(BigInteger.TEN.pow(18)))
        assertEquals("0", Eth.formatUnm(BigInteger.ZERO))
        assertEquals("0", Eth.formatUnm(BigInteger("99999999999999")))
        // Parsing accepts a comma as the decimal mark and surrounding spaces. A 19th decimal
        // throws ArithmeticException, while a unit suffix or empty text throws
        // NumberFormatException.
        assertEquals(BigInteger("500000000000000000"), Eth.parseUnm("0,5"))
        assertEquals(BigInteger("1500000000000000000"), Eth.parseUnm(" 1.5 "))
        assertEquals(BigInteger.ONE, Eth.parseUnm("0.000000000000000001"))
        assertThrows(ArithmeticException::class.java) { Eth.parseUnm("0.0000000000000000001") }
        assertThrows(NumberFormatException::class.java) { Eth.parseUnm("1 UNM") }
        assertThrows(NumberFormatException::class.java) { Eth.parseUnm("") }
    }

    @Test
    fun sendGasCoversEveryPayloadWithOneBase() {
        fun gas(vararg sizes: Int) = MeetContract.sendGas(sizes.map { ByteArray(it) }).toLong()
        assertEquals(2_151_000L, gas(100))
        assertEquals(2_080_000L, gas(0))
        assertEquals(60_000L, gas())
        assertEquals(60_000L + 100_000 + 384 * 22_100L + 12_288 * 26L, gas(12_288))
        // 60,000 is charged once per send, not once per payload: two payloads cost their single
        // gas sums minus one 60,000. Going from 32 to 33 bytes adds 22,100 − 5,000 + 26.
        assertEquals(gas(100) + gas(0) - 60_000, gas(100, 0))
        assertEquals(gas(32) + 22_100 - 5_000 + 26, gas(33))
    }
}
