// Part of the stub server (see StubServer.kt): sign-in, one-time codes, sign-up, relationships.
package com.seldeza.stub

fun StubServer.authRoutes() {
}
