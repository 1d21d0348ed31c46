package com.miviza.code.youtubeExtractor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the direct stream URLs of a YouTube video from its watch page (the link as given), keyed
 * by itag, and hands them to onExtractionComplete on the main thread (an empty array when none
 * can be read).
 */
abstract class YouTubeExtractor(@Suppress("UNUSED_PARAMETER") context: Context) {

    abstract fun onExtractionComplete(ytFiles: SparseArray<YtFile>, videoMeta: VideoMeta?)

    /**
     * url is a youtu.be/ID or youtube.com/watch?v=ID link. DASH manifests are not read; WebM
     * streams are kept only when includeWebM is set.
     */
    fun extract(url: String, parseDashManifest: Boolean, includeWebM: Boolean) {
        Thread {
            val files = SparseArray<YtFile>()
            var meta: VideoMeta? = null
            try {
                val videoId = videoIdOf(url)
                if (videoId != null) {
                    val player = playerResponse(fetch(url))
                    meta = VideoMeta(videoId, player?.getAsJsonObject("videoDetails")?.get("title")?.asString)
                    val streaming = player?.getAsJsonObject("streamingData")
                    for (key in listOf("formats", "adaptiveFormats")) {
                        streaming?.getAsJsonArray(key)?.forEach { element ->
                            val format = element.asJsonObject
                            val streamUrl = format.get("url")?.asString ?: return@forEach
                            val mime = format.get("mimeType")?.asString ?: ""
                            if (includeWebM || !mime.contains("webm")) {
                                files.put(format.get("itag").asInt, YtFile(streamUrl))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("YouTubeExtractor", "extract failed: " + e.message)
            }
            Handler(Looper.getMainLooper()).post { onExtractionComplete(files, meta) }
        }.start()
    }

    private fun videoIdOf(url: String): String? {
        val match = Regex("(?:youtu\\.be/|[?&]v=)([A-Za-z0-9_-]{11})").find(url)
        return match?.groupValues?.get(1)
    }

    private fun fetch(pageUrl: String): String {
        val connection = URL(pageUrl).openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("Accept-Language", "en")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The JSON object the watch page assigns to ytInitialPlayerResponse.
     */
    private fun playerResponse(page: String): JsonObject? {
        val marker = page.indexOf("ytInitialPlayerResponse")
        if (marker < 0) return null
        val start = page.indexOf('{', marker)
        if (start < 0) return null
        val reader = JsonReader(StringReader(page.substring(start)))
        reader.isLenient = true
        return JsonParser.parseReader(reader).asJsonObject
    }
}
