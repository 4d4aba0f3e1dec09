// Part of the stub server (see StubServer.kt): daily summaries, aggregates, day breakdowns.
package com.seldeza.stub

fun StubServer.activityRoutes() {
}
