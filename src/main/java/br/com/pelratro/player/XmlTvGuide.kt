/*
 * Downloads an XMLTV guide and answers "what is on now and next" for many channels in one call.
 * lookupMany lets only one caller at a time check the cache or download, and reuses a snapshot
 * cached per URL for five minutes. Otherwise download streams the body, gunzipped when needed,
 * through a size-capped stream into readGuide. readGuide keeps up to three upcoming-or-airing
 * programmes per channel, plus three indexes from normalized keys to the guide's channel ids.
 * Programmes are re-sorted against the clock at query time, so a cached "next" can become
 * "current" without a new download.
 */
package br.com.pelratro.player

import android.util.Xml
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.xmlpull.v1.XmlPullParser

object XmlTvGuide {
    /**
     * Limit on bytes read after decompression: 256 MiB.
     */
    private const val MAX_XML_BYTES = 256L * 1024L * 1024L
    /**
     * Once this many channel ids are registered, new ids are ignored, but ids already present
     * still gain names and entries.
     */
    private const val MAX_CHANNELS = 35_000
    private const val CACHE_MS = 5 * 60_000L

    internal data class ChannelData(val names: MutableSet<String> = linkedSetOf())
    /**
     * The three programme maps are keyed by the channel id exactly as written in the XML; each
     * index maps a normalized key to the first such id that produced it.
     */
    internal data class Snapshot(
        val channels: Map<String, ChannelData>,
        val current: Map<String, EpgProgram>,
        val next: Map<String, EpgProgram>,
        val following: Map<String, EpgProgram>,
        val byFoldedId: Map<String, String>,
        val byCanonicalId: Map<String, String>,
        val byDisplayName: Map<String, String>,
    )
    internal data class Cached(val at: Long, val snapshot: Snapshot)

    /**
     * One global lock means two concurrent lookups of the same URL download once: the second
     * waits, then finds the fresh cache entry.
     */
    private val downloadMutex = Mutex()

    // Access-ordered map that keeps only the two most recently used guides.
    private val cache = object : LinkedHashMap<String, Cached>(2, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cached>) = size > 2
    }

    /**
     * Strips accents, lowercases, drops quality tags and collapses punctuation to single spaces,
     * e.g. "Canal Saúde FHD" becomes "canal saude fhd", then "canal saude ", then "canal saude".
     */
    private fun canonical(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("\\b(?:fhd|uhd|4k|hd|sd|1080p|720p)\\b"), "")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

    suspend fun lookup(epgUrl: String, tvgId: String, displayName: String, forceRefresh: Boolean = false): EpgNow =
        lookupMany(epgUrl, listOf(tvgId to displayName), forceRefresh).single()

    suspend fun lookupMany(
        epgUrl: String,
        channels: List<Pair<String, String>>,
        forceRefresh: Boolean = false,
    ): List<EpgNow> = withContext(Dispatchers.IO) {
        // Returns before URL validation, so an empty request never throws.
        if (channels.isEmpty()) return@withContext emptyList()
        require(EpgSourceResolver.valid(epgUrl)) { "Fonte XMLTV inválida" }
        val snapshot = downloadMutex.withLock {
            val now = System.currentTimeMillis()
            // Reads happen under synchronized because an access-ordered LinkedHashMap reorders
            // itself on get; forceRefresh skips only the read, and the new result is still stored.
            val cached = if (!forceRefresh) synchronized(cache) { cache[epgUrl]?.takeIf { now - it.at < CACHE_MS }?.snapshot } else null
            // If download throws, nothing is cached and the exception reaches the caller, with
            // withLock releasing the mutex.
            cached ?: download(epgUrl).also { downloaded ->
                synchronized(cache) { cache[epgUrl] = Cached(System.currentTimeMillis(), downloaded) }
            }
        }
        // Read again because a download may have taken tens of seconds.
        val now = System.currentTimeMillis()
        channels.map { (tvgId, displayName) ->
            val rawId = tvgId.trim()
            val id = rawId.takeIf { it.isNotBlank() }?.let(::canonical).orEmpty()
            val name = canonical(displayName)
            // Tried in order: exact id ignoring case, then canonical id, then canonical display
            // name.
            val canonicalChannel = snapshot.byFoldedId[rawId.lowercase(Locale.ROOT)]
                ?: snapshot.byCanonicalId[id]
                ?: snapshot.byDisplayName[name]
            if (canonicalChannel != null) {
                // A programme stored as "next" during parsing may be airing by now, so all stored
                // programmes are sorted by start and classified again; duplicates by start are
                // dropped.
                val candidates = listOfNotNull(
                    snapshot.current[canonicalChannel],
                    snapshot.next[canonicalChannel],
                    snapshot.following[canonicalChannel],
                ).distinctBy { it.start }.sortedBy { it.start }
                // If several programmes cover now, the latest-starting one wins.
                val currentProgram = candidates.lastOrNull { it.start <= now && it.end > now }
                val nextProgram = candidates.firstOrNull { it.start > now }
                // The flag is true whenever the channel was found, even if both programmes are
                // null.
                EpgNow(currentProgram, nextProgram, true)
            } else {
                EpgNow(null, null, false)
            }
        }
    }

    private fun download(epgUrl: String): Snapshot {
        val connection = URL(epgUrl).openConnection() as HttpURLConnection
        try {
            // A redirect is not followed; its 3xx code then fails the status check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 40_000
            connection.setRequestProperty("Accept-Encoding", "gzip")
            connection.setRequestProperty("User-Agent", "OrbitaPlayer/0.5.6")
            require(connection.responseCode in 200..299) { "EPG indisponível" }
            var input: InputStream = connection.inputStream
            // Decompresses when the server declares gzip or the path before any query ends in .gz.
            if (connection.contentEncoding.equals("gzip", ignoreCase = true) || epgUrl.substringBefore('?').endsWith(".gz", ignoreCase = true)) {
                input = GZIPInputStream(input)
            }
            // The size cap wraps the decompressed stream, so it limits the XML itself rather than
            // the transfer.
            return BoundedInput(input).use(::readGuide)
        } finally {
            connection.disconnect()
        }
    }

    private fun readGuide(input: InputStream): Snapshot {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // Wrapped because setFeature throws on parsers that do not support the feature.
        runCatching { parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false) }
        parser.setInput(input, "UTF-8")

        val channels = linkedMapOf<String, ChannelData>()
        val current = hashMapOf<String, EpgProgram>()
        val next = hashMapOf<String, EpgProgram>()
        val following = hashMapOf<String, EpgProgram>()
        // A single timestamp for the whole parse, so every programme is classified against the
        // same instant.
        val now = System.currentTimeMillis()

        var channelId = ""
        var inChannel = false
        var programChannel = ""
        var programStart = 0L
        var programEnd = 0L
        var programTitle = ""
        var programDescription = ""
        var inProgramme = false

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "channel" -> {
                        channelId = parser.getAttributeValue(null, "id").orEmpty().trim()
                        inChannel = true
                        // Blank ids are skipped.
                        if (channelId.isNotBlank() && (channels.size < MAX_CHANNELS || channels.containsKey(channelId))) {
                            channels.getOrPut(channelId) { ChannelData() }
                        }
                    }
                    "display-name" -> if (inChannel && channels.containsKey(channelId)) {
                        canonical(parser.nextText()).takeIf { it.isNotBlank() }?.let { channels.getOrPut(channelId) { ChannelData() }.names.add(it) }
                    }
                    "programme" -> {
                        programChannel = parser.getAttributeValue(null, "channel").orEmpty().trim()
                        // An unparseable start or stop yields 0, which fails the checks below and
                        // discards the programme.
                        programStart = parseTime(parser.getAttributeValue(null, "start").orEmpty())
                        programEnd = parseTime(parser.getAttributeValue(null, "stop").orEmpty())
                        programTitle = ""
                        programDescription = ""
                        inProgramme = true
                    }
                    "title" -> if (inProgramme && programEnd > now && programStart > 0L) {
                        programTitle = parser.nextText().trim().take(350)
                    }
                    "desc" -> if (inProgramme && programEnd > now && programStart > 0L) {
                        programDescription = parser.nextText().trim().take(2_500)
                    }
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "channel" -> { inChannel = false; channelId = "" }
                    "programme" -> {
                        if (inProgramme && programChannel.isNotBlank() && programStart > 0L && programEnd > now && programTitle.isNotBlank()) {
                            val program = EpgProgram(programTitle, programDescription, programStart, programEnd)
                            // Started programmes keep the latest start as current. Future ones
                            // feed next and following. For example, future starts arriving in the
                            // order 20:00, 19:00, 21:00, 19:30 give next 20:00. Then next is 19:00
                            // and following 20:00. The 21:00 programme is dropped. Finally
                            // following becomes 19:30.
                            when {
                                programStart <= now -> if ((current[programChannel]?.start ?: Long.MIN_VALUE) < programStart) current[programChannel] = program
                                (next[programChannel]?.let { programStart < it.start } ?: true) -> {
                                    next[programChannel]?.let { old ->
                                        if (existingFollowingAbsentOrLater(following[programChannel]?.start, old.start)) {
                                            following[programChannel] = old
                                        }
                                    }
                                    next[programChannel] = program
                                }
                                // getValue cannot fail here: an absent next already matched the
                                // branch above. A start equal to next's start matches neither
                                // branch and is dropped.
                                programStart > next.getValue(programChannel).start &&
                                    existingFollowingAbsentOrLater(following[programChannel]?.start, programStart) -> {
                                    following[programChannel] = program
                                }
                            }
                        }
                        inProgramme = false
                    }
                }
            }
        }
        (current.keys + next.keys).forEach { id -> if (channels.size < MAX_CHANNELS || channels.containsKey(id)) channels.getOrPut(id) { ChannelData() } }
        // Channels that only appear in programmes have been added above without names, subject to
        // the same cap; any channel with a following entry also has a next entry.
        val byFoldedId = HashMap<String, String>(channels.size)
        val byCanonicalId = HashMap<String, String>(channels.size)
        val byDisplayName = HashMap<String, String>(channels.size)
        // Channels iterate in document order, so on a key collision the earliest channel keeps the
        // index entry.
        channels.forEach { (id, data) ->
            val key = id.lowercase(Locale.ROOT)
            if (!byFoldedId.containsKey(key)) byFoldedId[key] = id
            val canonicalName = canonical(id)
            if (!byCanonicalId.containsKey(canonicalName)) byCanonicalId[canonicalName] = id
            data.names.forEach { name -> if (!byDisplayName.containsKey(name)) byDisplayName[name] = id }
        }
        return Snapshot(channels, current, next, following, byFoldedId, byCanonicalId, byDisplayName)
    }

    private fun existingFollowingAbsentOrLater(existingStart: Long?, candidateStart: Long): Boolean =
        existingStart == null || candidateStart < existingStart

    /**
     * Patterns are tried from most to least specific and the first strict parse wins. Without an
     * offset the default time zone applies; 0 means unparseable.
     */
    private fun parseTime(raw: String): Long {
        val value = raw.trim()
        listOf("yyyyMMddHHmmss Z", "yyyyMMddHHmmss", "yyyyMMddHHmm Z", "yyyyMMddHHmm").forEach { pattern ->
            try {
                val formatter = SimpleDateFormat(pattern, Locale.US)
                formatter.isLenient = false
                // A null parse result moves on to the next pattern instead of returning.
                return formatter.parse(value)?.time ?: return@forEach
            } catch (_: Exception) { }
        }
        return 0L
    }

    // Stops reading once the guide exceeds MAX_XML_BYTES.
    private class BoundedInput(stream: InputStream) : FilterInputStream(stream) {
        private var total = 0L
        override fun read(): Int {
            val value = super.read()
            if (value != -1) {
                total += 1
                if (total > MAX_XML_BYTES) throw IOException("XMLTV acima do limite de segurança")
            }
            return value
        }
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // FilterInputStream routes read(ByteArray) through this overload, so bulk reads are
            // counted too.
            val count = super.read(buffer, offset, length)
            if (count > 0) {
                total += count
                // The IOException propagates out of readGuide and download, so an oversized guide
                // is never cached.
                if (total > MAX_XML_BYTES) throw IOException("XMLTV acima do limite de segurança")
            }
            return count
        }
    }
}
