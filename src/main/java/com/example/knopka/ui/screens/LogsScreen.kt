/*
 * Shows the VPN session log from VpnSessionLog as a scrolling list, with a back button and an
 * overflow menu above it. LogsScreen collects the entries and verbose state flows and passes their
 * current values to LogsMenu. LogsMenu copies or shares the newline-joined text through copyLog
 * and shareLog, clears the log, or switches verbose mode. Changes to the log come back through the
 * same flows and recompose the screen. New lines are auto-scrolled into view only while the list
 * is already at its bottom.
 */
package com.example.knopka.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.example.knopka.ui.components.KnopkaBackButton
import com.example.knopka.ui.components.KnopkaScreenTitle
import com.example.knopka.ui.theme.KnopkaColors
import com.example.knopka.ui.theme.knopkaFormScreenBackground
import com.example.knopka.ui.theme.knopkaScreenInsets
import com.example.knopka.vpn.VpnSessionLog

/**
 * Экран логов VPN-сессий. Верхняя панель учитывает системные бары (knopkaScreenInsets).
 */
@Composable
fun LogsScreen(onBack: () -> Unit) {
    // Each new list published by VpnSessionLog recomposes the screen and drives both the list and
    // the menu's enabled states.
    val entries by VpnSessionLog.entries.collectAsState()
    val verbose by VpnSessionLog.verbose.collectAsState()
    val listState = rememberLazyListState()
    val context = LocalContext.current

    // «Следуем хвостом»: авто-скроллим только если юзер уже у нижнего края — иначе
    // новый лог во время чтения истории таскал бы его обратно вниз.
    val isAtBottom by remember {
        // Reading entries and listState.layoutInfo inside derivedStateOf makes both tracked, so
        // the flag stays current as the user scrolls or lines arrive, even though remember has no
        // keys.
        derivedStateOf {
            if (entries.isEmpty()) {
                true
            } else {
                val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                // This allows a margin of one row. With 10 entries (lastIndex 9), a last visible
                // index of 8 or 9 counts as the bottom, so a line appended while the previous last
                // line was visible still passes. A null value, meaning no row is laid out yet,
                // also counts as the bottom.
                last == null || last.index >= entries.lastIndex - 1
            }
        }
    }
    // Keyed on the size, so the effect restarts only when the line count changes; a replaced list
    // of equal length does not scroll. When the log is cleared to zero lines, the guard skips the
    // scroll.
    LaunchedEffect(entries.size) {
        if (entries.isNotEmpty() && isAtBottom) {
            listState.animateScrollToItem(entries.lastIndex)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .knopkaFormScreenBackground()
            .knopkaScreenInsets()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween pushes the back button to the start and the menu to the end of the row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            KnopkaBackButton(onClick = onBack)
            LogsMenu(entries = entries, verbose = verbose, context = context)
        }

        KnopkaScreenTitle(
            text = "Logs",
            modifier = Modifier
                .padding(top = 4.dp, bottom = 16.dp)
        )

        // When the log is empty, a placeholder text is shown in place of the list, so there is
        // nothing to scroll.
        if (entries.isEmpty()) {
            Text(
                text = "\u041f\u043e\u043a\u0430 \u043f\u0443\u0441\u0442\u043e.",
                color = KnopkaColors.Muted,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // Uses the same listState that isAtBottom reads and the effect scrolls, so following
            // the newest line and detecting the bottom refer to one list.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Ключ — позиция строки в логе.
                itemsIndexed(entries, key = { index, _ -> index }) { _, line ->
                    Text(
                        text = line,
                        color = KnopkaColors.Foreground,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

@Composable
private fun LogsMenu(
    entries: List<String>,
    verbose: Boolean,
    context: Context
) {
    // The open/closed flag is local to the menu, and every item resets it before acting, so the
    // menu closes on any choice.
    var menuExpanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { menuExpanded = true }, modifier = Modifier.size(48.dp)) {
            Icon(Icons.Default.MoreVert, contentDescription = null, tint = KnopkaColors.Foreground)
        }
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
            offset = DpOffset((-8).dp, 0.dp)
        ) {
            // Copy, share and clear are disabled on an empty log, so no empty text is ever copied
            // or sent.
            DropdownMenuItem(
                text = { Text("Скопировать") },
                enabled = entries.isNotEmpty(),
                onClick = {
                    menuExpanded = false
                    copyLog(context, entries)
                }
            )
            DropdownMenuItem(
                text = { Text("Поделиться") },
                enabled = entries.isNotEmpty(),
                onClick = {
                    menuExpanded = false
                    shareLog(context, entries)
                }
            )
            // Clearing goes through VpnSessionLog. The emptied list then comes back through the
            // flow and replaces the list with the placeholder.
            DropdownMenuItem(
                text = { Text("Очистить") },
                enabled = entries.isNotEmpty(),
                onClick = {
                    menuExpanded = false
                    VpnSessionLog.clear()
                }
            )
            HorizontalDivider()
            // These two items act as a pair of radio choices. The check mark appears only on the
            // one that matches the collected verbose value, so it moves once the flow reports the
            // change.
            DropdownMenuItem(
                text = { Text("Неполные") },
                onClick = {
                    menuExpanded = false
                    VpnSessionLog.setVerbose(false)
                },
                leadingIcon = {
                    if (!verbose) Icon(Icons.Default.Check, contentDescription = null)
                }
            )
            DropdownMenuItem(
                text = { Text("Полные") },
                onClick = {
                    menuExpanded = false
                    VpnSessionLog.setVerbose(true)
                },
                leadingIcon = {
                    if (verbose) Icon(Icons.Default.Check, contentDescription = null)
                }
            )
        }
    }
}

private fun copyLog(context: Context, entries: List<String>) {
    // Lines are joined without a trailing newline, for example ["a", "b"] becomes "a\nb".
    val text = entries.joinToString("\n")
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces the current primary clip with plain text under a fixed label, then shows a short
    // toast.
    cm.setPrimaryClip(ClipData.newPlainText("Knopka logs", text))
    Toast.makeText(context, "\u041b\u043e\u0433 \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d", Toast.LENGTH_SHORT).show()
}

private fun shareLog(context: Context, entries: List<String>) {
    val text = entries.joinToString("\n")
    // ACTION_SEND with the text/plain type offers the log to any app that accepts plain text.
    // Wrapping the intent in createChooser makes the user pick a target each time.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // startActivity can throw, for example when no activity can handle the intent. runCatching
    // turns that failure into a short toast instead of letting it crash the screen.
    runCatching {
        context.startActivity(Intent.createChooser(intent, "\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f \u043b\u043e\u0433\u043e\u043c"))
    }.onFailure {
        Toast.makeText(context, "\u041d\u0435\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u043b\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438", Toast.LENGTH_SHORT).show()
    }
}
