package com.briridor.miniphone

/** Result of a native gateway connect: whether the socket was reused and whether it is ready. */
data class NativeGatewayConnectResult(
    val reused: Boolean,
    val ready: Boolean,
)
