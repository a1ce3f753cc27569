/*
 * Checks how TokenStore keeps the access token: encrypted in shared preferences, and read back
 * once its in-memory copy is gone. It also checks that long tokens are split over several RSA
 * blocks, and that a plain token of the older format is migrated or dropped. Each test runs
 * between two clearToken calls. restartProcess drops the cached copy, so a following getToken must
 * read from storage.
 */
package com.bosch.ebike.app.common.util

import android.content.Context
import android.util.Base64
import com.bosch.ebike.app.TestBackend
import com.bosch.ebike.app.common.rest.AccessToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TokenStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use opens the preference file the assertions expect TokenStore to write.
     */
    private val prefs get() = context.getSharedPreferences("bsa_preferences", Context.MODE_PRIVATE)

    @Before
    fun setUp() = TokenStore.clearToken(context)

    @After
    fun tearDown() {
        TokenStore.clearToken(context)
        TestBackend.clearEventBus()
    }

    /** A new process starts without the in-memory copy and must read the token from storage. */
    private fun restartProcess() {
        // Reflection sets the static cachedToken field to null; renaming that field makes this
        // throw.
        TokenStore::class.java.getDeclaredField("cachedToken").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun theTokenIsStoredEncryptedAndReadBackAfterARestart() {
        TokenStore.saveToken(context, AccessToken.createValidated("9f2c4e7a5b1d"))

        val stored = prefs.getString("encrypted_access_token", null)
        assertNotNull(stored)
        assertFalse(stored!!.contains("9f2c4e7a5b1d"))
        // Decodes with the same Base64 flags and decrypts with the app's keystore cipher, so the
        // stored value must be exactly that encoding of that ciphertext.
        val plain = String(KeyStoreRsaCipher(context).decrypt(Base64.decode(stored, Base64.DEFAULT)))
        assertTrue(plain, plain.contains("9f2c4e7a5b1d"))

        restartProcess()
        val token = TokenStore.getToken(context)
        assertEquals("9f2c4e7a5b1d", token.token)
        assertEquals(AccessToken.State.VALIDATED, token.state)
    }

    @Test
    fun aTokenLongerThanOneRsaBlockIsEncryptedBlockByBlock() {
        // Builds 600 characters, each the hex digit of its index modulo 16: 1 gives 1, 15 gives f,
        // 16 gives 0.
        val longToken = (1..600).joinToString("") { (it % 16).toString(16) }

        TokenStore.saveToken(context, AccessToken.createValidated(longToken))

        val encrypted = Base64.decode(prefs.getString("encrypted_access_token", null), Base64.DEFAULT)
        // 768 bytes are three 256-byte ciphertext blocks, so the saved form of the token must span
        // more than two blocks and fewer than four.
        assertEquals(3 * 256, encrypted.size)
        restartProcess()
        assertEquals(longToken, TokenStore.getToken(context).token)
    }

    @Test
    fun aPlainTokenOfAnOlderVersionIsMovedToEncryptedStorage() {
        prefs.edit().putString("access_token", """{"accessToken":"0a1b2c","state":"VALIDATED"}""").commit()
        restartProcess()

        val token = TokenStore.getToken(context)

        assertEquals("0a1b2c", token.token)
        assertNull(prefs.getString("access_token", null))
        assertNotNull(prefs.getString("encrypted_access_token", null))
        restartProcess()
        assertEquals("0a1b2c", TokenStore.getToken(context).token)
    }

    @Test
    fun anUnreadablePlainTokenIsDroppedWithTheSyncTimes() {
        prefs.edit().putString("access_token", "{not json").putLong("trip_last_sync_time", 1234L).commit()
        restartProcess()

        assertNull(TokenStore.getToken(context))
        assertNull(prefs.getString("access_token", null))
        assertFalse(prefs.contains("trip_last_sync_time"))
    }
}
