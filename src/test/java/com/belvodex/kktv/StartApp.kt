package com.belvodex.kktv

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import org.robolectric.util.ReflectionHelpers
import localserver.LocalServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (README): `mvn -B test -Dtest=StartApp`. The local stand-in server runs; Robolectric creates
 * the Application and opens SplashActivity from the launcher intent; the main looper runs until Splash starts the
 * next screen, which then opens. Prints the screen in front and the requests the server got, and draws the screen
 * to target/start/screen.png.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class StartApp {
    companion object {
        private lateinit var server: LocalServer

        // Before the Application is created, so its first requests reach the server too.
        @BeforeClass @JvmStatic
        fun startServer() {
            server = LocalServer.start()
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }


    private fun owner(context: Context): Context =
        if (context is ContextWrapper && context !is Activity) owner(context.baseContext) else context

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        StartHost.start(app)
        var front: Activity = StartHost.launch(app).get()
        StartHost.nextStarted(front)?.let {
            front = StartHost.open(it).get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("In front: ${front.javaClass.name}")
        println("Requests the server got:")
        server.requests().forEach { println("  $it") }
        // The front screen's window, then the dialogs it shows over it.
        val root = front.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
            .filter { it !== root && owner(it.context) === front }.forEach { it.draw(canvas) }
        val out = File("target/start/screen.png")
        out.parentFile!!.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}
