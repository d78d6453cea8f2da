package com.talsanix.core.service

import java.io.InputStream

/** Opens a URL from [fromByte] on, for downloads that resume. */
interface RangeFetcher {
    fun open(url: String, fromByte: Long): RangeResponse
}

/** [contentRange] is null when the server ignored the range; [close] releases the response. */
class RangeResponse(
    val code: Int,
    val contentRange: String?,
    val body: InputStream,
    val close: () -> Unit,
)
