package com.brimenix.activities

import com.brimenix.TestSupport
import com.brimenix.stubserver.StubServer
import com.brimenix.utils.AppLocalStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        TestSupport.deviceWithGps()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun firstStartRegistersTheDeviceThenOpensLogin() {
        TestSupport.launch(SplashActivity::class.java)
        val next = TestSupport.nextStarted()
        assertEquals(LoginActivity::class.java.name, next?.component?.className)
        val cid = AppLocalStorage.getInstance(TestSupport.app).getString(AppLocalStorage.PREF_CID)
        assertTrue(cid.isNotEmpty())
        assertTrue(server.clients.containsKey(cid))
    }
}
