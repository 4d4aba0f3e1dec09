// Part of the stub server (see StubServer.kt): notifications, push tokens.
package com.seldeza.stub

fun StubServer.notificationRoutes() {
}
