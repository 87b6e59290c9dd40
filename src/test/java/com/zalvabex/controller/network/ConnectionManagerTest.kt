/*
 * Runs Robolectric tests of how ConnectionManager picks a connection. It tries the saved address,
 * then UDP discovery, then the setup sign, then the remote gateway. The tests also cover
 * health-based switching between local and remote, discovery and three data loads. The world
 * changes between calls: servers are stopped and restarted and the saved address is repointed.
 * resolveAfresh clears remote mode before each lookup, and failure returns the message of what a
 * call throws.
 */
package com.zalvabex.controller.network

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zalvabex.controller.data.NHLTeam
import com.zalvabex.controller.stubs.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before fun setUp() = ConnectionManager.disableRemoteMode()

    @After fun tearDown() = StandIns.stop()

    /**
     * Remote mode is cleared first so that each lookup starts over from the saved address instead
     * of keeping an earlier remote choice.
     */
    private fun resolveAfresh(): SignConnection = runBlocking {
        ConnectionManager.disableRemoteMode()
        ConnectionManager.getConnection(context)
    }

    /**
     * assertThrows fails the test if the block finishes without throwing; otherwise the
     * exception's message is returned for comparison.
     */
    private fun failure(block: suspend () -> Unit): String? =
        assertThrows(Exception::class.java) { runBlocking { block() } }.message

    @Test
    fun getConnectionTriesSavedAddressThenDiscoveryThenSetupThenRemote() {
        StandIns.start(setup = true)
        StandIns.pointAppAt(context)
        assertEquals(SignConnection(ConnectionType.LOCAL, "http://127.0.0.2:5000", "127.0.0.2"), resolveAfresh())
        assertEquals("127.0.0.2", runBlocking { ConnectionManager.getPiAddress(context) })

        StandIns.pointAppAt(context, "127.0.0.9")
        assertEquals("127.0.0.2", resolveAfresh().displayAddress)
        assertEquals("127.0.0.2", ConnectionManager.getSavedPiAddress(context))

        StandIns.sign!!.stop()
        // With the home sign down, the setup sign is the only one answering. getPiAddress then
        // refuses, because the connection is not LOCAL.
        assertEquals(SignConnection(ConnectionType.SETUP, "http://127.0.0.3:5000", "127.0.0.3"), resolveAfresh())
        assertEquals("Current connection is not local.", failure { ConnectionManager.getPiAddress(context) })

        StandIns.setupSign!!.stop()
        // With no sign answering, resolution fails, and pairing is refused because it needs a
        // local connection.
        assertEquals("NHL LED Sign could not be found.", failure { resolveAfresh() })
        assertEquals(
            "The NHL Sign must be connected locally before remote access can be paired.",
            failure { ConnectionManager.pairRemoteAccess(context) },
        )
        ConnectionManager.saveRemoteAppSecret(context, "app-token")
        assertEquals(ConnectionType.REMOTE, resolveAfresh().type)
        assertEquals("http://127.0.0.4:5000", runBlocking { ConnectionManager.getBaseUrl(context) })
    }

    @Test
    fun healthCheckFallsBackToRemoteAfterTwoFailuresAndReturnsAfterThreeSuccesses() {
        StandIns.start()
        StandIns.pointAppAt(context)
        runBlocking { ConnectionManager.pairRemoteAccess(context) }
        // Each call runs one health check and reports the connection type that results.
        val health = { runBlocking { ConnectionManager.refreshConnectionHealth(context) }.type }
        assertEquals(ConnectionType.LOCAL, health())

        StandIns.sign!!.stop()
        // A single failed check keeps LOCAL; the second failure in a row switches to REMOTE and
        // turns remote mode on.
        assertEquals(ConnectionType.LOCAL, health())
        assertEquals(ConnectionType.REMOTE, health())
        assertEquals(true, ConnectionManager.isRemoteModeEnabled())

        // Without discovery the sign must be found at the saved address. Two successes are not
        // enough to return: LOCAL comes back only on the third.
        StandIns.sign!!.start(discovery = false)
        assertEquals(ConnectionType.REMOTE, health())
        assertEquals(ConnectionType.REMOTE, health())
        assertEquals(ConnectionType.LOCAL, health())
    }

    @Test
    fun discoveryFindsTheSignAndRediscoverySavesItsAddress() {
        StandIns.start()
        // The service, hostname and name come from SignStandIn's reply to the discovery datagram,
        // and the address is where the reply came from.
        assertEquals(DiscoveredSign("127.0.0.2", "nhl-led-sign", "nhl-sign", "Basement NHL Sign"), discoverSignDetails())

        StandIns.pointAppAt(context, "127.0.0.9")
        // rediscoverLocalSign must find the sign despite the wrong saved address and store the
        // address it found.
        assertEquals(ConnectionType.LOCAL, runBlocking { ConnectionManager.rediscoverLocalSign(context) }.type)
        assertEquals("127.0.0.2", ConnectionManager.getSavedPiAddress(context))
    }

    @Test
    fun loadTeamsReturnsTheSignsTeams() {
        StandIns.start()
        StandIns.pointAppAt(context)
        val teams = runBlocking { SignApi.loadTeams(context) }
        assertEquals(
            listOf(NHLTeam(30, "Minnesota Wild", "MIN"), NHLTeam(16, "Chicago Blackhawks", "CHI"), NHLTeam(25, "Dallas Stars", "DAL")),
            teams,
        )
    }

    @Test
    fun loadsStartedOnTheMainThreadLeaveItFreeWhileTheSignIsSlowToAnswer() {
        StandIns.start()
        StandIns.pointAppAt(context)
        // The connection is resolved first, so the loads below spend their time waiting on the
        // sign's answers rather than on finding it.
        resolveAfresh()
        // On Robolectric, Dispatchers.Main runs on the main looper, which only advances when
        // idleFor pumps it.
        val main = CoroutineScope(Dispatchers.Main)
        val loads = listOf(
            main.async { loadRuntimeStatus(context).monitorRunning },
            main.async { loadScheduleResult(context).games.size },
            main.async { loadNetworkStatus(context).network?.ssid },
        )
        val looper = shadowOf(Looper.getMainLooper())
        // This pumps the main looper until every load is done or the time runs out. The short
        // sleep gives the threads serving HTTP time to answer.
        fun idleFor(millis: Long) {
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end && !loads.all { it.isCompleted }) {
                looper.idle()
                Thread.sleep(10)
            }
        }
        // The sign answers no request while its state is held.
        synchronized(StandIns.sign!!.state) {
            // If a load made its request on the main thread, looper.idle would block on the held
            // lock and this call would not return.
            idleFor(500)
            assertTrue(loads.none { it.isCompleted })
        }
        idleFor(15_000)
        // getCompleted yields each load's value: monitor_running is true, the default schedule has
        // 5 games, and the connected SSID is HomeNet.
        assertEquals(listOf(true, 5, "HomeNet"), loads.map { it.getCompleted() })
    }
}
