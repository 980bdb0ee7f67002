/*
 * Draws the in-game menu from a MenuModel. NebulosMenuContent shows nothing until the model is
 * open, then MenuPanelContent lays out the model's rows in displayOrder inside a scrolling sheet
 * that keeps the cursor in view. RowItem picks a drawing for each row kind: Top rows draw inline,
 * and the other kinds go to PlainRow, SlotRow or Sub. Every text goes through style(), and every
 * row but slots gets its plate from Modifier.button. A click only calls model.select with the
 * row's index; the model does the rest, and this code redraws from what it then reads.
 */
package com.sytanex.nebulos.api.menu

import android.text.format.DateFormat
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sytanex.nebulos.api.MenuAction
import com.sytanex.nebulos.api.R
import java.util.Date

// The in-game menu drawn over a MenuModel: the source form of MenuUi.kt.

private val Silkscreen = FontFamily(Font(R.font.nebulos_silkscreen))
/**
 * Half-transparent white for disabled titles, trailing markers, sub-row values, slot times and the
 * status footer.
 */
private val Dim = Color.White.copy(alpha = 0.5f)
/**
 * Fills a selected button and colours the text and border of an active fast forward.
 */
private val Accent = Color(0xFFFF6B4A)
/**
 * Plate0 fills unselected buttons, and Plate borders both the buttons and the sheet. Accent fills
 * a selected button, with OnAccent for its text.
 */
private val Plate0 = Color(0xFF0B0B0E)
private val Plate = Color(0xFF2A2A31)
/**
 * Dark text that stays readable on the Accent fill.
 */
private val OnAccent = Color(0xFF14080A)
/**
 * Default text colour for rows that are neither selected, disabled nor dangerous.
 */
private val Plain = Color(0xFFE6E6EA)

/** The menu's shared look. */
object MenuStyle {
    // Marks destructive rows: Close Game, the "Yes, close game" confirm and Reset defaults.
    val danger = Color(0xFFFF4D5E)
    val fontSize: TextUnit = 14.sp
    val rowPaddingHorizontal: Dp = 14.dp
    val sheetMaxWidth: Dp = 460.dp
    // The sheet's fill, white text sitting on a nearly opaque dark grey.
    val background = Color(0xF2141418)
}

/**
 * Top-level entry. It draws nothing while model.isOpen is false; otherwise a dimmed backdrop
 * that eats taps, holding the menu sheet.
 */
@Composable
fun NebulosMenuContent(model: MenuModel, modifier: Modifier = Modifier) {
    // Returning here drops the panel from composition, so its remembered scroll and entry
    // animation start fresh on every opening.
    if (!model.isOpen) return
    // The empty tap handler still consumes taps that miss the sheet.
    Box(
        modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).pointerInput(Unit) { detectTapGestures { } },
    ) {
        MenuPanelContent(model)
    }
}

@Composable
private fun MenuPanelContent(model: MenuModel) {
    val rows = model.rows
    val listState = rememberLazyListState()
    // displayOrder maps display positions to row indices, so the drawn order can differ from rows.
    val displayOrder = model.displayOrder
    // Keeps the cursor row about two rows below the top of the list.
    LaunchedEffect(model.cursor, rows.size) {
        // Cursors 0 and 1 both aim at row 0, which keeps the shared first line in view.
        val target = if (model.cursor < 2) 0 else model.cursor
        val index = displayOrder.indexOf(target)
        // Worked example: cursor 5 at display position 5 gives offset 3, so the cursor is the
        // third visible item. A cursor absent from displayOrder gives index -1, treated as 0, and
        // scrolls to the top.
        val offset = (if (index < 0) 0 else index) - 2
        listState.scrollToItem(if (offset >= 0) offset else 0)
    }
    // Starts hidden and animates in on first composition.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    // The sheet sits in the bottom-right corner, inside a 16 dp margin.
    BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomEnd) {
        // With no height bound, Dp.Infinity leaves heightIn with no cap.
        val maxSheetHeight = if (constraints.hasBoundedHeight) maxHeight else Dp.Infinity
        // The slide starts a full sheet height below, so the sheet rises into place while it fades
        // in.
        AnimatedVisibility(
            visibleState,
            enter = slideInVertically(tween(180)) { it } + fadeIn(tween(120)),
            exit = fadeOut(tween(80)),
        ) {
            // Anchored, width-capped sheet.
            val shape = RoundedCornerShape(16.dp)
            // widthIn before fillMaxWidth lets the sheet fill narrow screens but stop at 460 dp on
            // wide ones.
            LazyColumn(
                Modifier.widthIn(max = MenuStyle.sheetMaxWidth).fillMaxWidth().heightIn(max = maxSheetHeight)
                    .clip(shape).background(MenuStyle.background).border(2.dp, Plate, shape),
                listState,
                PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One item per display position; a row missing from displayOrder is never drawn.
                items(displayOrder.size) { index ->
                    // index is a display position; rowIndex is the row it shows.
                    val rowIndex = displayOrder[index]
                    val row = rows[rowIndex]
                    // The value is read and discarded; if revision is Compose state, this read
                    // makes the item redraw when it changes.
                    model.revision
                    // A null indication means a click draws no ripple; selection shows only
                    // through the row's own colours.
                    val click = Modifier.clickable(remember { MutableInteractionSource() }, null) { model.select(rowIndex) }
                    // Both tiles share one lazy item, which is why row 1 needs its own click
                    // handler below.
                    if (rowIndex == 0 && rows.size > 1 && row is MenuRowModel.Top && rows[1] is MenuRowModel.Top) {
                        // The first two top-level rows share one line as two tiles.
                        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                            Box(Modifier.weight(1f)) { RowItem(model, row, model.cursor == 0, click) }
                            Box(Modifier.weight(1f)) {
                                // This tile selects row 1 and is highlighted when the cursor is 1,
                                // independently of the first tile.
                                val second = Modifier.clickable(remember { MutableInteractionSource() }, null) { model.select(1) }
                                RowItem(model, rows[1], model.cursor == 1, second)
                            }
                        }
                    } else {
                        RowItem(model, row, rowIndex == model.cursor, click)
                    }
                }
                // The footer comes after all rows, so it scrolls with them.
                if (model.status.isNotEmpty() || model.stateUnavailableReason != null) {
                    // The status footer; the reason shows only while status is empty.
                    item {
                        // Example: status "Saved" with a reason set shows "Saved"; an empty status
                        // shows the reason.
                        val status = model.status.ifEmpty { model.stateUnavailableReason ?: "" }
                        BasicText(status, Modifier.padding(4.dp, 4.dp), style = style(Dim, 11.sp))
                    }
                }
            }
        }
    }
}

/** Draws one menu row by its kind. */
@Composable
private fun RowItem(model: MenuModel, row: MenuRowModel, selected: Boolean, modifier: Modifier) {
    val weight = if (selected) FontWeight.Bold else FontWeight.Normal
    // Top, Confirm, Slot, Bind and Hot rows carry data; the others are single objects whose text
    // comes from the model.
    when (row) {
        is MenuRowModel.Top -> {
            // Only the Top row whose action the model has expanded shows the open marker.
            val expanded = model.expanded == row.action
            val disabled = model.isDisabled(row.action)
            // Fast forward is lit only while the model reports it running; it then also gets an
            // Accent border through highlighted.
            val fastForwarding = row.action == MenuAction.FAST_FORWARD && model.isFastForwarding()
            // Colour precedence: selected, disabled, Close Game, active fast forward, default.
            val content = when {
                selected -> OnAccent
                disabled -> Dim
                row.action == MenuAction.CLOSE_GAME -> MenuStyle.danger
                fastForwarding -> Accent
                else -> Plain
            }
            // Save and Load State get centred 13 sp text and 6 dp side padding, unlike other Top
            // rows.
            val stateRow = row.action == MenuAction.LOAD_STATE || row.action == MenuAction.SAVE_STATE
            Box(
                modifier.button(selected, highlighted = fastForwarding)
                    .padding(if (stateRow) 6.dp else MenuStyle.rowPaddingHorizontal, 12.dp),
            ) {
                // These four actions get shorter titles than MenuModel.title gives.
                val title = when (row.action) {
                    MenuAction.CHANGE_CONTROLLER_MAPPING -> "Controller Mapping"
                    MenuAction.FAST_FORWARD -> "Fast Forward"
                    MenuAction.SAVE_STATE -> "Save State"
                    MenuAction.LOAD_STATE -> "Load State"
                    else -> MenuModel.title(row.action)
                }
                BasicText(
                    title,
                    Modifier.align(if (stateRow) Alignment.Center else Alignment.CenterStart),
                    style(content, if (stateRow) 13.sp else MenuStyle.fontSize)
                        .copy(fontWeight = weight, textAlign = if (stateRow) TextAlign.Center else TextAlign.Start),
                    maxLines = 2,
                )
                // State rows get no marker and a disabled row shows N/A. Fast forward shows
                // nothing, Close Game a marker only while expanded, every other row > or v.
                var trailing = ""
                if (!stateRow) {
                    // Worked example: a collapsed Close Game shows nothing and an expanded one
                    // shows "v"; any other enabled row shows ">" collapsed.
                    if (disabled) trailing = "N/A"
                    else if (row.action != MenuAction.FAST_FORWARD && (row.action != MenuAction.CLOSE_GAME || expanded)) {
                        trailing = if (expanded) "v" else ">"
                    }
                }
                if (trailing.isNotEmpty()) {
                    // The marker uses the default menu font size, not the title's.
                    BasicText(trailing, Modifier.align(Alignment.CenterEnd), style(if (selected) OnAccent else Dim))
                }
            }
        }
        is MenuRowModel.Confirm -> Sub(
            modifier, selected, if (row.yes) "Yes, close game" else "Cancel", "",
            if (row.yes) MenuStyle.danger else Plain,
        )
        is MenuRowModel.Slot -> SlotRow(model, row.slot, modifier, if (selected) Modifier.background(Accent) else Modifier)
        is MenuRowModel.Bind -> Sub(
            modifier, selected, model.padLabel(row.pad),
            if (model.capturingPad == row.pad) "PRESS..." else model.mapping.describe(row.pad), Plain,
        )
        is MenuRowModel.Hot -> Sub(
            modifier, selected,
            model.hotkeys.title(row.action)
                ?: MenuModel.title(row.action).replace("Change Controller Mapping", "Mapping"),
            if (model.capturingHotkey == row.action) "HOLD..." else model.hotkeys.describe(row.action), Plain,
        )
        // Undo's label is fixed; the three rows below take their text from the model and show
        // nothing when it is null.
        MenuRowModel.Undo -> PlainRow(modifier, selected, "Undo Save State")
        MenuRowModel.Option -> PlainRow(modifier, selected, model.optionText ?: "")
        MenuRowModel.Toggle -> PlainRow(modifier, selected, model.toggleText ?: "")
        MenuRowModel.Toggle2 -> PlainRow(modifier, selected, model.toggle2Text ?: "")
        MenuRowModel.Reset -> Sub(modifier, selected, "Reset defaults", "", MenuStyle.danger)
        MenuRowModel.ClearHotkey -> Sub(modifier, selected, "Clear", "", Plain)
    }
}

/** A full-width button row with one line of text at its start. */
@Composable
private fun PlainRow(modifier: Modifier, selected: Boolean, text: String) {
    // Unlike Sub rows, these are not indented.
    Box(modifier.button(selected).padding(MenuStyle.rowPaddingHorizontal, 12.dp)) {
        BasicText(
            text,
            Modifier.align(Alignment.CenterStart),
            style(if (selected) OnAccent else Plain)
                .copy(fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Start),
            maxLines = 2,
        )
    }
}

/**
 * One save-state slot: a 48 by 32 thumbnail or placeholder, a 10 dp gap, then the slot label
 * above its time. Slot details appear only when the session is a StateSlotProvider.
 */
@Composable
private fun SlotRow(model: MenuModel, slotIndex: Int, modifier: Modifier, background: Modifier) {
    // A session that is not a StateSlotProvider gives null, which leaves the time blank and shows
    // the placeholder.
    val info = (model.session as? StateSlotProvider)?.slotInfo(slotIndex)
    val stamp = when {
        info == null -> ""
        // Only a slot that exists gets a month/day hour:minute stamp; a known empty slot reads
        // "EMPTY".
        info.exists -> DateFormat.format("MM/dd HH:mm", Date(info.timestampMs)).toString()
        else -> "EMPTY"
    }
    // Slot rows skip Modifier.button: they get no plate or border, only the Accent fill when
    // selected, and a 28 dp start inset.
    Row(
        modifier.then(background).fillMaxWidth().padding(28.dp, 8.dp, MenuStyle.rowPaddingHorizontal, 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val thumbnail = info?.thumbnail
        if (thumbnail != null) {
            // The thumbnail is scaled into the same 48 by 32 dp box as the placeholder, so labels
            // line up.
            Image(thumbnail.asImageBitmap(), null, Modifier.width(48.dp).height(32.dp))
        } else {
            Spacer(Modifier.width(48.dp).height(32.dp).background(Color.White.copy(alpha = 0.08f)))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            BasicText("Slot $slotIndex", style = style(Color.White, 12.sp))
            BasicText(stamp, style = style(Dim, 9.sp), maxLines = 1)
        }
    }
}

/**
 * Indented sub-row with the title at the start and an optional value after a 10 dp gap.
 * valueColor colours the title; the value uses Dim, or OnAccent when selected.
 */
@Composable
private fun Sub(modifier: Modifier, selected: Boolean, title: String, value: String, valueColor: Color) {
    // indent adds 12 dp outside the plate, setting sub-rows in from Top rows.
    Row(
        modifier.button(selected, indent = true).padding(MenuStyle.rowPaddingHorizontal, 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            title,
            style = style(if (selected) OnAccent else valueColor, 12.sp)
                .copy(fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal),
            maxLines = 1,
        )
        // An empty value draws no gap, so title-only rows stay tight.
        if (value.isNotEmpty()) {
            Spacer(Modifier.width(10.dp))
            BasicText(value, style = style(if (selected) OnAccent else Dim, 10.sp), maxLines = 1)
        }
    }
}

// Rounded plate behind a row; the border is thicker and white when selected.
private fun Modifier.button(selected: Boolean, indent: Boolean = false, highlighted: Boolean = false): Modifier {
    val shape = RoundedCornerShape(8.dp)
    // The start padding comes before clip and background, so the indent stays outside the plate.
    // Worked example: selected gives a 3 dp white border; an unselected highlighted row gives 2 dp
    // Accent; any other gives 2 dp Plate.
    return padding(start = if (indent) 12.dp else 0.dp).fillMaxWidth().clip(shape)
        .background(if (selected) Accent else Plate0)
        .border(if (selected) 3.dp else 2.dp, if (selected) Color.White else if (highlighted) Accent else Plate, shape)
}

/** Every text style in the menu goes through Silkscreen. */
private fun style(color: Color, size: TextUnit = MenuStyle.fontSize) =
    TextStyle(color = color, fontSize = size, fontFamily = Silkscreen)
