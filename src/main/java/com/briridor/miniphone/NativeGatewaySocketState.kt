/*
 * Holds the current socket, its url and an open flag, all under one lock. install swaps in a new
 * socket with open reset to false. markOpen, isCurrent and clear compare by identity, so events
 * from a replaced socket are ignored. take and clear reset all three fields.
 */
package com.briridor.miniphone

class NativeGatewaySocketState<T> {
  private var socket: T? = null
  private var url: String? = null
  private var open = false

  @Synchronized
  fun reuse(url: String): NativeGatewayConnectResult? {
    if (socket == null) return null
    if (this.url != url) return null
    // Returns null when there is no socket or the url differs. ready reports whether markOpen has
    // run for this socket.
    return NativeGatewayConnectResult(reused = true, ready = open)
  }

  @Synchronized
  fun install(url: String, socket: T) {
    this.url = url
    this.socket = socket
    open = false
  }

  @Synchronized
  fun currentUrl(): String? = url

  @Synchronized
  fun isCurrent(candidate: T): Boolean = socket === candidate

  @Synchronized
  fun markOpen(candidate: T): Boolean {
    if (socket !== candidate) return false
    open = true
    return true
  }

  @Synchronized
  fun currentIfOpen(): T? = socket?.takeIf { open }

  @Synchronized
  fun take(): T? {
    val current = socket
    socket = null
    url = null
    open = false
    return current
  }

  @Synchronized
  fun clear(candidate: T): Boolean {
    if (socket !== candidate) return false
    socket = null
    url = null
    open = false
    return true
  }
}
