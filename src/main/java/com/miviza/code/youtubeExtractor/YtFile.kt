package com.miviza.code.youtubeExtractor

/**
 * One stream of a video: its direct URL.
 */
class YtFile(val url: String)
