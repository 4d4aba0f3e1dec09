// Part of the stub server (see StubServer.kt): linked children, child accounts, QR links.
package com.seldeza.stub

fun StubServer.accountRoutes() {
}
