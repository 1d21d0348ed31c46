package com.miviza.code.youtubeExtractor

/**
 * What is known about the extracted video.
 */
class VideoMeta(val videoId: String, val title: String?)
