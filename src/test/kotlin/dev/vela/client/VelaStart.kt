package dev.vela.client

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (`mvn -q test -Dtest=VelaStart`): only the host's part. The device gets its identity,
 * the control-plane stand-in runs, MainActivity is launched; once bootstrap has filled the home
 * screen, the texts on screen are printed and a screenshot is saved to target/vela-home.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class VelaStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        Harness.launch().use { scenario ->
            val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
            val shown = {
                compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
            }
            // Bootstrap is done once the server's account has replaced the signed-out or syncing chip
            // and the remote config's notice, if it has one, is on screen.
            val notice = { VelaApp.instance.controller.notice()?.text }
            compose.waitUntil(30_000) {
                val now = shown()
                "未连接" in now && now.none { it == "未登录" || it == "同步中" } && (notice() ?: "未连接") in now
            }
            shown().forEach(::println)
            scenario.onActivity {
                val view = it.window.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(shot))
                File("target/vela-home.png").outputStream().use { out -> shot.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
        }
    }
}
