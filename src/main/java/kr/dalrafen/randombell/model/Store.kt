/*
 * Keeps one AppState in memory and in a JSON file in the app's files directory, shared through a
 * single process-wide instance. load reads the file once and caches the result. update applies a
 * transform to the current state, replaces the cache and rewrites the whole file, all under one
 * lock, so concurrent updates run one after another. Null strings are saved as empty strings,
 * which read turns back into null.
 */
package kr.dalrafen.randombell.model

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class Store private constructor(context: Context) {

    private val file = File(context.filesDir, "randombell.json")
    private val lock = Any()
    /**
     * This is null until the first load. After that every load returns this copy, so changes made
     * to the file outside update are not seen.
     */
    private var cached: AppState? = null

    fun load(): AppState = synchronized(lock) {
        cached ?: read().also { cached = it }
    }

    fun update(transform: (AppState) -> AppState): AppState = synchronized(lock) {
        // Calling load inside the lock works because JVM monitors are reentrant, and it also fills
        // the cache on first use.
        val next = transform(load())
        // The cache is set before writing, and write swallows its own errors, so a failed save
        // still leaves the new state in memory.
        cached = next
        write(next)
        next
    }

    private fun read(): AppState {
        if (!file.exists()) return AppState()
        // Any parse error, such as truncated JSON, yields a default AppState instead of throwing.
        return runCatching {
            val obj = JSONObject(file.readText())
            val tracksArr = obj.optJSONArray("tracks") ?: JSONArray()
            val tracks = buildList {
                for (i in 0 until tracksArr.length()) {
                    val t = tracksArr.optJSONObject(i) ?: continue
                    // Entries with no uri are dropped. Other missing fields fall back to opt
                    // defaults such as an empty string, 0 or false.
                    if (t.optString("uri").isBlank()) continue
                    add(
                        Track(
                            uri = t.optString("uri"),
                            name = t.optString("name", "이름 없는 곡"),
                            relativePath = t.optString("relativePath"),
                            durationMs = t.optLong("durationMs"),
                            selected = t.optBoolean("selected"),
                            startMs = t.optLong("startMs"),
                            clipUri = t.optString("clipUri").takeIf { it.isNotBlank() },
                            clipKey = t.optString("clipKey").takeIf { it.isNotBlank() },
                        )
                    )
                }
            }
            AppState(
                treeUri = obj.optString("treeUri").takeIf { it.isNotBlank() },
                folderName = obj.optString("folderName"),
                tracks = tracks,
                autoEnabled = obj.optBoolean("autoEnabled"),
                lastTrackUri = obj.optString("lastTrackUri").takeIf { it.isNotBlank() },
                lastSwitchAt = obj.optLong("lastSwitchAt"),
            )
        }.getOrDefault(AppState())
    }

    private fun write(state: AppState) {
        val obj = JSONObject()
        obj.put("version", 1)
        obj.put("treeUri", state.treeUri ?: "")
        obj.put("folderName", state.folderName)
        obj.put("autoEnabled", state.autoEnabled)
        obj.put("lastTrackUri", state.lastTrackUri ?: "")
        obj.put("lastSwitchAt", state.lastSwitchAt)
        val arr = JSONArray()
        for (t in state.tracks) {
            arr.put(
                JSONObject().apply {
                    put("uri", t.uri)
                    put("name", t.name)
                    put("relativePath", t.relativePath)
                    put("durationMs", t.durationMs)
                    put("selected", t.selected)
                    put("startMs", t.startMs)
                    put("clipUri", t.clipUri ?: "")
                    put("clipKey", t.clipKey ?: "")
                }
            )
        }
        obj.put("tracks", arr)
        runCatching {
            // The content goes to a sibling temp file first, so when the rename succeeds the
            // target is replaced in one step.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(obj.toString())
            // Fall back to copying the content when the rename fails
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText())
                tmp.delete()
            }
        }
    }

    companion object {
        @Volatile
        private var instance: Store? = null

        /**
         * This is double-checked locking on the volatile field. Only the application context is
         * kept, so a passed-in Activity is not held.
         */
        fun get(context: Context): Store =
            instance ?: synchronized(this) {
                instance ?: Store(context.applicationContext).also { instance = it }
            }
    }
}
