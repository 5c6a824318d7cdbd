/*
 * Checks account rules with no Android code involved. It covers the portal API and playlist URLs
 * built from a server, a user and a password, and the order in which playlist fallbacks are tried.
 * It also covers the checks on panel codes and sources, and the streaming gate with its connection
 * label. Each test calls the rule objects directly and compares exact strings or booleans.
 */
package br.com.pelratro.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountRulesTest {
    @Test
    fun xcUrlsKeepThePortalPathEncodeCredentialsAndFallBackInOrder() {
        // The server ends in player_api.php with a trailing slash. The expected URLs show the
        // slash dropped and the script name replaced by get.php for playlists, and the space and
        // ampersand in the credentials form-encoded as "+" and "%26".
        val portal = XcPortal("http://iptv.example:8080/p/player_api.php/", "ana maria", "s&nha")
        assertEquals("http://iptv.example:8080/p/player_api.php?username=ana+maria&password=s%26nha", portal.apiUrl())
        // Three candidates, in the order they are tried: m3u_plus with ts output, then with no
        // output, then with m3u8 output.
        assertEquals(
            listOf(
                "http://iptv.example:8080/p/get.php?username=ana+maria&password=s%26nha&type=m3u_plus&output=ts",
                "http://iptv.example:8080/p/get.php?username=ana+maria&password=s%26nha&type=m3u_plus",
                "http://iptv.example:8080/p/get.php?username=ana+maria&password=s%26nha&type=m3u_plus&output=m3u8",
            ),
            XcPlaylistFallback.candidateUrls(portal),
        )
    }

    @Test
    fun panelCodesAndSourcesAreCheckedBeforeUse() {
        // Surrounding blanks are trimmed and the code is uppercased; a code with an inner space
        // gives null rather than throwing.
        assertEquals("ORB-XC-01", OrbitaReusableCodeRules.normalizeCode("  orb-xc-01 "))
        assertNull(OrbitaReusableCodeRules.normalizeCode("a b"))
        assertEquals("https://iptv.example/p", OrbitaReusableCodeRules.xcServer("https://iptv.example/p/"))
        // Each of these must throw: a non-HTTP scheme, credentials before the host, a query
        // string, and a missing scheme.
        for (bad in listOf("ftp://iptv.example", "https://u:p@iptv.example", "https://iptv.example/?a=1", "iptv.example")) {
            assertTrue(bad, runCatching { OrbitaReusableCodeRules.xcServer(bad) }.isFailure)
        }
        // The {username} and {password} placeholders are replaced with form-encoded values, so "/"
        // becomes "%2F", and the rest of the URL stays as given.
        assertEquals(
            "https://m3u.example/list.m3u?u=ana+maria&p=a%2Fb",
            OrbitaReusableCodeRules.m3uUrl("https://m3u.example/list.m3u?u={username}&p={password}", "ana maria", "a/b"),
        )
    }

    @Test
    fun accountStateDecidesStreamingAndItsLabel() {
        fun account(authorized: Boolean, expiry: Long?) = XcAccountSummary(authorized, "", 1, 2, "", expiry)
        // A null expiry may stream, and an expiry must be strictly after the given now: 1_001
        // passes, while 1_000 equal to now fails. An unauthorized account fails even with a later
        // expiry.
        assertTrue(XcStreamingGate.canStream(account(true, null), 1_000))
        assertTrue(XcStreamingGate.canStream(account(true, 1_001), 1_000))
        assertFalse(XcStreamingGate.canStream(account(true, 1_000), 1_000))
        assertFalse(XcStreamingGate.canStream(account(false, 5_000), 1_000))
        assertEquals("1 de 2 conexão(ões)", XcAccountFormat.connectionLabel(1, 2))
    }
}
