package br.com.pelratro.player

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Manual sync of the active profile's favourites and playback positions through the optional
 * /orbita-sync/ server, which keeps one sealed blob per slot: download, merge, apply locally,
 * upload the merge. The server never sees URLs, only SHA-256 hashes inside the sealed blob.
 */
object OrbitaSyncEngine {
    /** The app names no host of its own for the optional server; this is the management panel's. */
    private const val SERVER = "https://gestao.example/orbita-sync/"

    suspend fun synchronize(context: Context): String = withContext(Dispatchers.IO) {
        val token = OrbitaSyncKey.read(context) ?: throw IllegalStateException("Nenhuma chave vinculada.")
        val local = OrbitaSyncSnapshot(
            M3uStorage(context).use { it.favoriteHashesForSync() },
            PlaybackProgress.exportActiveHashes(context),
        )
        val remote = exchange(token, null)
            ?.let { OrbitaSyncSnapshot.parse(JSONObject(String(OrbitaSyncWire.open(token, it), Charsets.UTF_8))) }
        val merged = if (remote == null) local else local.merge(remote)
        val added = M3uStorage(context).use { storage ->
            storage.markWatchedHashesForSync(merged.progress.keys)
            storage.mergeFavoriteHashesForSync(merged.favorites)
        }
        PlaybackProgress.mergeActiveHashes(context, merged.progress)
        exchange(token, OrbitaSyncWire.seal(token, merged.toJson().toString().toByteArray(Charsets.UTF_8)))
        "Sincronização concluída: $added favorito(s) novo(s) e ${merged.progress.size} posição(ões) de reprodução."
    }

    /** GET the slot's blob when upload is null (null when the slot is still empty), else PUT it. */
    private fun exchange(token: String, upload: String?): String? {
        val connection = URL(SERVER + OrbitaSyncWire.slot(token)).openConnection() as HttpURLConnection
        connection.requestMethod = if (upload == null) "GET" else "PUT"
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Authorization", "Bearer ${OrbitaSyncWire.authorization(token)}")
        try {
            if (upload != null) {
                val bytes = upload.toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            if (upload == null && status == 404) return null
            if (status !in 200..299) throw IOException(
                if (status == 401 || status == 403) "O servidor de sincronização recusou esta chave."
                else "O servidor de sincronização respondeu HTTP $status.",
            )
            return if (upload == null) connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8).trim() } else null
        } finally {
            connection.disconnect()
        }
    }
}
