/*
 * Builds a form for entering a target latitude and longitude in DD, DDM or DMS, pasting a whole
 * pair, and passing the resulting point onward when it lies inside the app's regions. The caller
 * owns the lat, lon and format strings. Each axis string is either a plain number or a
 * "hemisphere|field|field…" encoding, which the local draft function decodes on every
 * recomposition and which changes only through onLat, onLon and onFormat. Parsed axes drive a
 * preview, the error messages and the show-on-map button, while submitted, the paste text and
 * pasteError are the only state held here. HemisphereButton and every field edit write back
 * through encode, so all updates share one format.
 */
package sa.ralrelin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import sa.ralrelin.DesertApp
import sa.ralrelin.R
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.CoordinateFormat
import sa.ralrelin.domain.CoordinateFormats
import sa.ralrelin.domain.CoordinateInput

/**
 * Apart from submitted, paste and pasteError, this holds no input state: an edit is only reported
 * through a callback, and the new text appears once the caller passes it back in. onTarget
 * receives only a point that both axes parse to and that app.regions contains.
 */
@Composable
fun CoordinateEntry(
    ar: Boolean,
    app: DesertApp,
    lat: String,
    lon: String,
    onLat: (String) -> Unit,
    onLon: (String) -> Unit,
    formatName: String,
    onFormat: (String) -> Unit,
    onTarget: (Coordinate) -> Unit
) {
    // Every label goes through l, so the ar flag picks the language for the whole form.
    fun l(id: Int) = localized(ar, id)
    // Enum valueOf throws IllegalArgumentException, so formatName must be exactly DD, DDM or DMS.
    val format = CoordinateFormat.valueOf(formatName)

    // Reads an encoded "hemisphere|field|field…" value, or derives hemisphere and fields from a plain number.
    fun draft(raw: String, latitude: Boolean): Pair<String, List<String>> {
        if ("|" in raw) {
            val parts = raw.split("|")
            // Example with format.parts of 3: "S|24|30" splits to ["S","24","30"], keeps
            // ["24","30"] and pads it to ["24","30",""]. Fields beyond format.parts are dropped,
            // so the result always has exactly format.parts entries.
            val values = parts.drop(1).take(format.parts)
            return parts[0] to values + List((format.parts - values.size).coerceAtLeast(0)) { "" }
        }
        val number = CoordinateInput.number(raw)
        // The hemisphere comes from the sign of the plain number. For example, -45.5 as a
        // longitude gives "W". Text that does not parse as a number defaults to "N" or "E".
        val hemisphere = when {
            latitude && number != null && number < 0 -> "S"
            latitude -> "N"
            number != null && number < 0 -> "W"
            else -> "E"
        }
        // In DD, text that is not a number is kept in its field, so unfinished input stays
        // visible. The other formats start from empty fields instead.
        val values = if (number == null) List(format.parts) { if (format == CoordinateFormat.DD) raw else "" }
        else CoordinateFormats.fields(number, format)
        return hemisphere to values
    }
    // submitted controls whether validation errors show. It becomes true after the show-on-map
    // button or a refused format switch, and a successful switch or paste clears it.
    var submitted by rememberSaveable { mutableStateOf(false) }
    var paste by rememberSaveable { mutableStateOf("") }
    var pasteError by rememberSaveable { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Drafts are rebuilt from the caller's strings on each recomposition, so they always match
    // what the caller holds.
    val latField = draft(lat, true)
    val lonField = draft(lon, false)

    val latValue = CoordinateFormats.axis(latField.second, latField.first, true)
    val lonValue = CoordinateFormats.axis(lonField.second, lonField.first, false)
    // target is non-null only when both axes parse, and this single value feeds the preview, the
    // error texts and the button.
    val target = if (latValue != null && lonValue != null) Coordinate(latValue, lonValue) else null

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(l(R.string.revamp_coordinate_format), fontSize = UiType.status)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A chip click converts both axes into the chosen format. If either axis has non-blank
            // text that does not parse, the switch is refused and errors are shown, because
            // converting would throw that text away. An axis with no value becomes value.parts
            // empty fields, and each axis keeps its hemisphere.
            CoordinateFormat.entries.forEach { value ->
                FilterChip(
                    selected = value == format,
                    onClick = {
                        val latDraft = latField.second.any { it.isNotBlank() }
                        val lonDraft = lonField.second.any { it.isNotBlank() }
                        if (latDraft && latValue == null || lonDraft && lonValue == null) {
                            submitted = true
                        } else {
                            onLat(encode(latField.first, latValue?.let { CoordinateFormats.fields(it, value) }
                                ?: List(value.parts) { "" }))
                            onLon(encode(lonField.first, lonValue?.let { CoordinateFormats.fields(it, value) }
                                ?: List(value.parts) { "" }))
                            onFormat(value.name)
                            submitted = false
                        }
                    },
                    label = { Text(value.name) }
                )
            }
        }
        Text(
            l(
                when (format) {
                    CoordinateFormat.DD -> R.string.revamp_format_dd
                    CoordinateFormat.DDM -> R.string.revamp_format_ddm
                    CoordinateFormat.DMS -> R.string.revamp_format_dms
                }
            ),
            fontSize = UiType.status
        )

        // The text direction is forced to LTR so that digits, signs and separators keep their
        // order in an Arabic layout. Any edit clears the paste error.
        OutlinedTextField(
            value = paste,
            onValueChange = {
                paste = it
                pasteError = false
            },
            modifier = Modifier.fillMaxWidth().testTag("coordinate-pair"),
            singleLine = true,
            textStyle = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
            label = { Text(l(R.string.revamp_paste_coordinates)) },
            isError = pasteError
        )
        OutlinedButton(
            enabled = paste.isNotBlank(),
            onClick = {
                val pair = CoordinateFormats.parse(paste)
                if (pair == null) pasteError = true
                else {
                    // On a successful parse, the form switches to the pasted format and rewrites
                    // both axes. The hemisphere letter is taken from the sign of each parsed
                    // value, and the fields come from that same value.
                    onFormat(pair.format.name)
                    onLat(encode(if (pair.point.lat < 0) "S" else "N",
                        CoordinateFormats.fields(pair.point.lat, pair.format)))
                    onLon(encode(if (pair.point.lon < 0) "W" else "E",
                        CoordinateFormats.fields(pair.point.lon, pair.format)))
                    pasteError = false
                    submitted = false
                }
            }
        ) { Text(l(R.string.revamp_apply_coordinates)) }
        if (pasteError) Text(
            l(R.string.revamp_coordinate_error),
            color = MaterialTheme.colorScheme.error,
            fontSize = UiType.status
        )

        // Builds the latitude block and then the longitude block from one template. The invalid
        // flag stays false until submitted is set, so untouched fields are not marked as errors.
        listOf(true, false).forEach { latitude ->
            val draft = if (latitude) latField else lonField
            val hemisphere = draft.first
            val values = draft.second
            val update = if (latitude) onLat else onLon
            val title = l(if (latitude) R.string.ui_latitude_127 else R.string.ui_longitude_128)
            val invalid = submitted && (if (latitude) latValue else lonValue) == null
            // In DD the single field's label already carries the title, so a separate heading
            // appears only for DDM and DMS.
            if (format != CoordinateFormat.DD) Text(title, fontSize = UiType.body)
            // The layout is forced to LTR so that degrees, minutes, seconds and the hemisphere
            // button read left to right in both languages.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // A local composable that captures this axis's values, hemisphere and update, so
                // every field index writes back into the same encoded string.
                @Composable
                fun editableField(index: Int, modifier: Modifier) {
                    val value = values[index]
                    // The IME action is Done only on the last longitude field, which ends the
                    // form. Every other field uses Next.
                    OutlinedTextField(
                        value = value,
                        onValueChange = { text ->
                            val next = values.toMutableList().also { it[index] = text }
                            if (format == CoordinateFormat.DD && latitude) {
                                val pair = CoordinateInput.pair(text)
                                if (pair != null) {
                                    onLat(pair.first)
                                    onLon(pair.second)
                                } else {
                                    update(
                                        encode(
                                            hemisphere,
                                            next
                                        )
                                    )
                                }
                            } else {
                                // Only the edited index changes, and the other fields and the
                                // hemisphere are re-encoded unchanged.
                                update(encode(hemisphere, next))
                            }
                        },
                        modifier = modifier.testTag("coordinate-${if (latitude) "lat" else "lon"}-$index"),
                        singleLine = true,
                        label = {
                            Text(
                                if (format == CoordinateFormat.DD) title
                                else l(
                                    when (index) {
                                        0 -> R.string.revamp_degrees
                                        1 -> R.string.revamp_minutes
                                        else -> R.string.revamp_seconds
                                    }
                                ),
                                maxLines = 1
                            )
                        },
                        isError = invalid,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Decimal,
                            imeAction = if (!latitude && index == values.lastIndex) ImeAction.Done else ImeAction.Next
                        ),
                        keyboardActions = KeyboardActions(onDone = { focus.clearFocus(); keyboard?.hide() })
                    )
                }

                // DMS has at least three fields. It places degrees and minutes on one row and puts
                // seconds beside the hemisphere button on a second row.
                if (format == CoordinateFormat.DMS) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            editableField(0, Modifier.weight(1f))
                            editableField(1, Modifier.weight(1f))
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            editableField(2, Modifier.weight(1f))
                            HemisphereButton(hemisphere, latitude, values, update)
                        }
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // DD and DDM put all format.parts fields and the hemisphere button in one
                        // row with equal weights.
                        values.indices.forEach { editableField(it, Modifier.weight(1f)) }
                        HemisphereButton(hemisphere, latitude, values, update)
                    }
                }
            }
            if (invalid) Text(
                l(R.string.revamp_coordinate_error),
                color = MaterialTheme.colorScheme.error,
                fontSize = UiType.status
            )
        }

        // The preview is selectable so the parsed point can be copied. It keeps an LTR layout for
        // the same reason as the input fields.
        target?.let { point ->
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                SelectionContainer {
                    Text(
                        coordinates(point),
                        fontSize = UiType.status,
                        style = tabularTextStyle
                    )
                }
            }
        }
        // The general error appears after a submit when either axis fails to parse.
        if (submitted && target == null) Text(
            l(R.string.revamp_coordinate_error),
            color = MaterialTheme.colorScheme.error,
            fontSize = UiType.status
        )
        // This message is only for a point that parses but falls outside app.regions, so it never
        // overlaps the parse error above.
        if (submitted && target != null && !app.regions.contains(target)) Text(
            l(R.string.ui_valid_coordinates_outside_saudi_coverage_129),
            color = MaterialTheme.colorScheme.error
        )
        // The button always sets submitted so that errors appear. It forwards the point only when
        // target exists and app.regions contains it, and otherwise the messages above are the only
        // result.
        Button(
            onClick = { submitted = true; target?.takeIf(app.regions::contains)?.let(onTarget) },
            modifier = Modifier.fillMaxWidth()
        ) { Text(l(R.string.revamp_show_on_map)) }
    }
}

// Joins hemisphere and fields into the "hemisphere|field|field…" form.
private fun encode(hemisphere: String, values: List<String>) = (listOf(hemisphere) + values).joinToString("|")

/**
 * Shows the current hemisphere letter and opens a menu offering N/S for latitude or E/W for
 * longitude. Choosing a letter re-encodes the unchanged field values under that letter through
 * update.
 */
@Composable
private fun HemisphereButton(
    hemisphere: String,
    latitude: Boolean,
    values: List<String>,
    update: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // open uses plain remember rather than rememberSaveable, so the menu closes when the activity
    // is recreated.
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier.padding(top = 6.dp), contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.heightIn(min = 52.dp),
            contentPadding = PaddingValues(horizontal = 12.dp)
        ) {
            Text(hemisphere)
            Spacer(Modifier.width(2.dp))
            Icon(Icons.Outlined.ArrowDropDown, null, Modifier.size(18.dp))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            (if (latitude) listOf("N", "S") else listOf("E", "W")).forEach { value ->
                DropdownMenuItem(
                    text = { Text(value) },
                    onClick = { update(encode(value, values)); open = false })
            }
        }
    }
}
