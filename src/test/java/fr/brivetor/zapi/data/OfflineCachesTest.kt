package fr.brivetor.zapi.data

import androidx.test.core.app.ApplicationProvider
import fr.brivetor.zapi.ZapiApp
import fr.brivetor.zapi.player.SharedOkHttp
import fr.brivetor.zapi.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Disk caches of the catalogue and of the iptv-org index, with the stub up and then closed. */
@RunWith(RobolectricTestRunner::class)
class OfflineCachesTest {
    private val app get() = ApplicationProvider.getApplicationContext<ZapiApp>()
    private val day = 24 * 3600_000L

    @Test fun catalogFallsBackToDiskThenFailsWithNothingCached() = runBlocking {
        val fresh = StubServer().start().use { it.pointAppAtMe(); app.catalog.getChannels().getOrThrow() }
        // Every page of the France group, nothing else.
        assertEquals(36, fresh.size)
        assertTrue(fresh.all { it.group == "France" })
        assertEquals(fresh, CatalogRepository(app, app.api).getChannels().getOrThrow())
        File(app.filesDir, "catalog-france.json").delete()
        assertTrue(CatalogRepository(app, app.api).getChannels().isFailure)
    }

    @Test fun iptvOrgIndexPersistsRefreshesWhenStaleAndSurvivesNetworkLoss() = runBlocking {
        val client = SharedOkHttp.baseClient
        val dir = File(app.filesDir, "iptv-org")
        val indexFile = File(dir, "index.json")
        val rmc = ChannelGroup("rmc sport 1", "RMC Sport 1", "", emptyList())
        fun age() = indexFile.writeText(indexFile.readText().replace(Regex(""""savedAt":(\d+)""")) {
            "\"savedAt\":${it.groupValues[1].toLong() - day - 1}"
        })
        fun IptvOrgIndex.sport() = enrich(rmc).also { assertEquals("Sport", it.category) }.logoUrl
        val logo = StubServer().start().use { stub ->
            stub.pointAppAtMe()
            val logo = IptvOrgStore(app, client).ensureIndex(null).sport()
            assertEquals("${stub.baseUrl}/logos/rmcsport1.png", logo)
            // A fresh index is kept as is; once older than the TTL it is rebuilt.
            val store = IptvOrgStore(app, client)
            val cached = store.readIndex()!!
            assertSame(cached, store.ensureIndex(cached))
            age()
            val aged = IptvOrgStore(app, client)
            aged.readIndex()!!.let { assertNotSame(it, aged.ensureIndex(it)) }
            logo
        }
        // Stub closed: the index reloads from disk and a stale one is kept.
        age()
        val store = IptvOrgStore(app, client)
        val old = store.readIndex()!!
        assertEquals(logo, old.sport())
        assertSame(old, store.ensureIndex(old))
        // No index.json, raw lists older than the TTL: rebuilt from them, stamped with their date.
        indexFile.delete()
        dir.listFiles()!!.forEach { it.setLastModified(System.currentTimeMillis() - 2 * day) }
        val offline = IptvOrgStore(app, client)
        assertNull(offline.readIndex())
        assertEquals(logo, offline.ensureIndex(null).sport())
        assertTrue(indexFile.readText().contains("\"savedAt\":${File(dir, "logos.json").lastModified()}"))
    }
}
