/*
 * Draws one full-width clickable row: an icon at 22 dp, then a column with a semibold title and,
 * only when it is non-empty, a smaller subtitle. The offline-region list uses it for each region,
 * with a map icon.
 */
package sa.ralrelin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** One clickable list row: icon, title and a (possibly multi-line) subtitle. */
@Composable
fun ActionRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Modifier order matters here. heightIn sets a 48 dp minimum touch height, and clickable
    // covers the whole row. Alpha fades the row, padding included, to 0.5 when enabled is false,
    // and padding is applied last, so it lies inside the clickable and faded area.
    Row(
        modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = onClick).alpha(if (enabled) 1f else 0.5f)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so accessibility services read only the texts.
        Icon(icon, null, Modifier.size(22.dp))
        Column {
            Text(title, fontWeight = FontWeight.SemiBold, fontSize = UiType.body)
            // An empty subtitle draws nothing, which leaves a title-only row.
            if (subtitle.isNotEmpty()) Text(subtitle, fontSize = UiType.status)
        }
    }
}
