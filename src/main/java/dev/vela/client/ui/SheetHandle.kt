/*
 * Provides a composable that draws the small rounded bar shown at the top of a sheet.
 */
package dev.vela.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object SheetHandle {
  /**
   * Padding comes before size, so the 10 dp and 6 dp gaps sit outside the 36×4 dp bar; CircleShape
   * rounds its 2 dp half-height into pill ends.
   */
  internal val pill: @Composable () -> Unit = {
      Box(
          modifier = Modifier
            .padding(top = 10.dp, bottom = 6.dp)
            .size(width = 36.dp, height = 4.dp)
            .clip(CircleShape)
            .background(color = Color.White.copy(alpha = 0.22f))
      )
  }
}
