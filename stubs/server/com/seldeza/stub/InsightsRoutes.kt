// Part of the stub server (see StubServer.kt): topics, skills, syllabi, homework.
package com.seldeza.stub

fun StubServer.insightsRoutes() {
}
