package dev.vela.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.vela.client.EngineStatus
import dev.vela.client.LineBook
import dev.vela.client.ui.theme.VelaColors

/** 线路面板："自动"加每条线路；标出选中的和正连着的，点一下交给 [onPick]。 */
@Composable
internal fun LineSheet(
    lines: List<String>,
    selected: String,
    status: EngineStatus,
    toast: String?,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) = VelaSheet(toast, onClose) { close ->
    Text("选择线路", color = VelaColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium)
    for (id in listOf("") + lines) {
        val on = id == selected
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(if (on) VelaSurface.CardOn else VelaSurface.Card)
                .clickable { onPick(id) }.padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Text(LineBook.title(id), color = VelaColors.TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
            if (status.isConnected && status.node == id) Text("已连接", color = VelaColors.TextSecondary, fontSize = 13.sp)
            if (on) Text("✓", color = VelaColors.Signal, fontSize = 15.sp, modifier = Modifier.padding(start = 10.dp))
        }
    }
    ActionButton("完成", Look.Quiet, onClick = close)
}
