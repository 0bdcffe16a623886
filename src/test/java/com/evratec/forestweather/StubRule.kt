package com.evratec.forestweather

import android.os.Looper
import com.evratec.forestweather.stubs.Scenario
import com.evratec.forestweather.stubs.WeatherStub
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the weather stand-in for one test and points the app at it. */
class StubRule(private val scenario: Scenario = Scenario()) : ExternalResource() {
    lateinit var stub: WeatherStub
    override fun before() { stub = WeatherStub().start().pointAppHere().also { it.scenario = scenario } }
    override fun after() = stub.stop()
}

/** Runs the main looper until [done] holds, while the app's IO threads work. */
fun awaitMain(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
