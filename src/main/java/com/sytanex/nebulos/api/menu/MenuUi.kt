/*
 * Draws a menu overlay from a MenuModel. NebulosMenuContent emits nothing while the model is
 * closed; when open it lays a dimmed full-size backdrop box and hosts MenuPanelContent inside it.
 * MenuPanelContent animates a width-capped, bordered sheet into view, keeps its scrolling list
 * near model.cursor, and emits one RowItem per entry of model.displayOrder, plus a status line
 * when there is text to show. RowItem picks a layout from the MenuRowModel subtype: a titled
 * plate, a Sub label/value row, or a SlotRow that reads save-slot details through
 * StateSlotProvider. Each function that takes a composer follows one protocol: derive
 * per-parameter change flags, possibly bypass its body, open and close groups and nodes in matched
 * pairs, then register a restart lambda that calls itself again with the same arguments.
 */
package com.sytanex.nebulos.api.menu

import android.content.Context
import android.text.format.DateFormat
import com.sytanex.nebulos.api.MenuAction
import com.sytanex.nebulos.api.R
import unnamed.b02
import unnamed.b61
import unnamed.bo
import unnamed.d60
import unnamed.de1
import unnamed.e00
import unnamed.e73
import unnamed.ec1
import unnamed.eh
import unnamed.ej2
import unnamed.f
import unnamed.ff1
import unnamed.fl3
import unnamed.gx
import unnamed.hu2
import unnamed.j7
import unnamed.jj2
import unnamed.jo
import unnamed.k00
import unnamed.k22
import unnamed.ki2
import unnamed.kz
import unnamed.l00
import unnamed.l43
import unnamed.l5
import unnamed.l7
import unnamed.la3
import unnamed.ld1
import unnamed.m00
import unnamed.mc
import unnamed.mj0
import unnamed.ml0
import unnamed.mm1
import unnamed.mq0
import unnamed.oo
import unnamed.pg0
import unnamed.po
import unnamed.pt1
import unnamed.q70
import unnamed.q8
import unnamed.qo
import unnamed.sk0
import unnamed.ss1
import unnamed.t61
import unnamed.ti2
import unnamed.ub3
import unnamed.ud1
import unnamed.vq1
import unnamed.vv
import unnamed.wn1
import unnamed.xv0
import unnamed.y20
import unnamed.yb1
import unnamed.yq1
import unnamed.zu
import unnamed.zy2
import java.util.Date

/**
 * One font family built from a single bundled font resource; style() and the status line both use
 * it, so all menu text shares this face.
 */
private val Silkscreen = mq0(listOf(q70.a(R.font.nebulos_silkscreen)))
private val Focus = b61.f(0xFF2A2A2A)
/**
 * Dim colours disabled titles, trailing markers, values in unselected Sub rows, the status line
 * and slot timestamps.
 */
private val Dim = gx.b(0.5f, gx.c)
/**
 * Accent is the fill of a selected plate, the border of an unselected highlighted plate, the title
 * colour while fast-forwarding, and the background of a selected slot row.
 */
private val Accent = b61.f(0xFFFF6B4A)
/**
 * Plate0 fills every unselected plate; Plate is the default plate border and the outline of the
 * whole sheet.
 */
private val Plate0 = b61.f(0xFF0B0B0E)
private val Plate = b61.f(0xFF2A2A31)
/**
 * OnAccent is the text colour of any selected row, drawn on top of the Accent fill.
 */
private val OnAccent = b61.f(0xFF14080A)

/**
 * Builds the sheet. It caches a scroll lambda tied to the list state and display order, and a
 * visibility flag for the enter animation. It then nests a constraint-reading container, an
 * animated container and a spaced list. The list lambda is rebuilt only when displayOrder, rows or
 * model report a change; otherwise the stored one is reused.
 */
private fun MenuPanelContent(model: MenuModel, composer: m00, changed: Int) {
    val composerImpl = composer as xv0
    composerImpl.X(-887395102)
    // Change flags for model live in bits 1–3. When the caller left bits 1–2 empty, the composer
    // is asked through f, or through h when bit 3 of changed is set. A true answer ORs in 4, a
    // false one 2.
    val dirty = if ((changed and 6) == 0) {
        (if (if ((changed and 8) == 0) composerImpl.f(model) else composerImpl.h(model)) 4 else 2) or changed
    } else {
        changed
    }
    // The body is bypassed only when bits 0–1 read exactly 2 and composerImpl.A() returns true.
    // Even then, execution still reaches the restart registration at the end.
    if ((dirty and 3) == 2 && composerImpl.A()) {
        com.sytanex.nebulos.api.R()
    } else {
        val rows = model.rows
        // The same listState instance goes to the scroll lambda (listState.f) and to the list
        // (j7.f), so the scroll request acts on the list that is displayed.
        val listState = de1.a(composerImpl)
        val displayOrder = model.displayOrder
        val cursor: Int = model.cursor
        val rowCount: Int = rows.size
        // keysChanged is true when either the list state or displayOrder reports a change.
        // Together with the model flags, it decides whether the cached scroll lambda is rebuilt.
        val keysChanged = composerImpl.f(listState) or composerImpl.h(displayOrder)
        // invalid is true when the model group reads 4 (changed), or bit 3 is set and h(model)
        // returns true, or keysChanged holds.
        val invalid = ((dirty and 0xe) == 4 || (dirty and 8) != 0 && composerImpl.h(model)) or keysChanged
        var scrollEffect = composerImpl.L()
        val empty = l00.a
        // L() reads the current slot, and l00.a marks a slot that was never filled. The lambda is
        // therefore created on the first pass and again whenever inputs changed, and g0 writes the
        // new value back into that slot.
        if (invalid || scrollEffect === empty) {
            // Keeps the cursor row about two rows below the top of the list.
            val scrollToCursor: suspend d60.() -> Unit = {
                val target = if (model.cursor < 2) 0 else model.cursor
                val index = displayOrder.indexOf(target)
                val offset = (if (index < 0) 0 else index) - 2
                listState.f(if (offset >= 0) offset else 0)
            }
            // model.cursor is a row index, so it is converted to a list position with indexOf.
            // Example: with cursor 5 at display position 7, the list scrolls to index 5. Cursor 1
            // is treated as row 0; if row 0 sits at position 0, the offset -2 is clamped to 0. A
            // cursor absent from displayOrder gives -1, which is treated as 0, so the list goes to
            // the top.
            scrollEffect = scrollToCursor
            composerImpl.g0(scrollEffect)
        }
        // cursor and rowCount are passed as plain values beside the lambda. The lambda itself
        // reads model.cursor when it runs, not the cursor captured here.
        bo.h(cursor, rowCount, scrollEffect as (suspend d60.() -> Unit), composerImpl)
        // Starts hidden and animates in on first composition.
        var visibility = composerImpl.L()
        if (visibility === empty) {
            // The flag is created false and set to true before it is stored. Because it is only
            // created when the slot is empty, later passes reuse the same instance and never set
            // it again.
            val state = pt1(false)
            visibility = state
            state.c.setValue(true)
            composerImpl.g0(visibility)
        }
        val visibleState = visibility as pt1
        // The content lambda of fl3.a receives a scope that is later cast to qo for its density
        // and constraints. The sheet's height limit depends on that cast succeeding.
        fl3.a(
            ub3.K(j7.o, 16f),
            pg0.n,
            ki2.K(1999245900, { scope: po, sheetComposer: m00, sheetChanged: Int ->
                val sheetComposerImpl = sheetComposer as xv0
                // The scope group takes 4 when f(scope) is true and 2 otherwise, unless the caller
                // already filled bits 1–2.
                val sheetDirty = if ((sheetChanged and 6) == 0) {
                    sheetChanged or (if (sheetComposerImpl.f(scope)) 4 else 2)
                } else {
                    sheetChanged
                }
                // 0x13 keeps bits 0, 1 and 4, and 18 is bits 1 and 4. The sheet body is therefore
                // bypassed only with bit 0 clear, the scope reading unchanged, bit 4 set and A()
                // true.
                if ((sheetDirty and 0x13) == 18 && sheetComposerImpl.A()) {
                    com.sytanex.nebulos.api.R()
                } else {
                    // Three specs come from b61.S, with 180, 120 and 80 as first argument. The
                    // first drives the slide, the second the fade-in, and the last the fade-out
                    // exit.
                    val slideSpec = b61.S(180, null, 6)
                    var initialOffset = sheetComposerImpl.L()
                    // The offset mapper returns its input unchanged. It is cached on the first
                    // pass so l5 receives the same function instance on later passes.
                    if (initialOffset === l00.a) {
                        initialOffset = { offset: Int -> offset }
                        sheetComposerImpl.g0(initialOffset)
                    }
                    val slide = l5(11, initialOffset as (Int) -> Int)
                    val slideIn = mj0(la3(null, hu2(slide, slideSpec), null, null, 125))
                    val fadeInSpec = b61.S(120, null, 6)
                    // enter joins the slide and the fade-in through slideIn.a. The exit passed
                    // below is the fade alone, built with sk0.
                    val enter = slideIn.a(mj0(la3(ml0(fadeInSpec), null, null, null, 126)))
                    val fadeOutSpec = b61.S(80, null, 6)
                    // visibleState drives the animation, and the lambda passed with key -778027916
                    // is the animated content.
                    vv.b(
                        visibleState,
                        null,
                        enter,
                        sk0(la3(ml0(fadeOutSpec), null, null, null, 126)),
                        null,
                        ki2.K(-778027916, { animScope: mc, contentComposer: m00, contentChanged: Int ->
                            val contentComposerImpl = contentComposer as xv0
                            // 0x11 keeps bits 0 and 4. The content is bypassed only when bit 4 is
                            // set, bit 0 is clear and A() returns true.
                            if ((contentChanged and 0x11) == 16 && contentComposerImpl.A()) {
                                com.sytanex.nebulos.api.R()
                            } else {
                                // Anchored, width-capped sheet.
                                val style = MenuStyle
                                val sheetMaxWidth = style.sheetMaxWidth
                                // The width is limited by MenuStyle.sheetMaxWidth, with NaN as the
                                // other bound, and then j7.s is applied with 1f.
                                val widthModifier = j7.s(j7.Q(vq1.a, Float.NaN, sheetMaxWidth), 1f)
                                val constraintsScope = scope as qo
                                val density = constraintsScope.a
                                val constraints = constraintsScope.b
                                // The height bound is y20.g(constraints) converted through
                                // density.s0 when y20.c(constraints) holds, and infinity
                                // otherwise. The 16f shape clips the sheet before style.background
                                // is applied.
                                val sheetModifier = fl3.f(
                                    b02.l(
                                        j7.C(
                                            widthModifier,
                                            0f,
                                            if (y20.c(constraints)) density.s0(y20.g(constraints)) else Float.POSITIVE_INFINITY,
                                            1,
                                        ),
                                        ti2.a(16f),
                                    ),
                                    style.background,
                                    fl3.d,
                                )
                                // The 2f Plate border uses the same 16f shape as the clip above,
                                // so outline and fill share their corners.
                                val border = ub3.a(2f, Plate)
                                val shape = ti2.a(16f)
                                val borderedModifier = ki2.o(sheetModifier, border.a, border.b, shape)
                                // Padding is 16f on every side, and the spacing value of 8f
                                // separates list items. Both go straight to j7.f.
                                val padding = k22(16f, 16f, 16f, 16f)
                                val spacing = eh(8f, f(3))
                                // Any of the three h checks being true forces the list lambda to
                                // be rebuilt, so the list never reads stale rows or order.
                                val listChanged = contentComposerImpl.h(displayOrder) or
                                    contentComposerImpl.h(rows) or
                                    contentComposerImpl.h(model)
                                var listContent = contentComposerImpl.L()
                                if (listChanged || listContent === l00.a) {
                                    // One item is emitted per displayOrder entry, and none of them
                                    // gets a key. The content type is always null, so every item
                                    // shares one type.
                                    listContent = { listScope: ud1 ->
                                        val contentType: (Any?) -> Any? = { null }
                                        val count = displayOrder.size
                                        val itemContentType = { index: Int -> contentType(displayOrder[index]) }
                                        val itemContent = kz(-632812321, true, { itemScope: ec1, index: Int, itemComposer: m00, itemChanged: Int ->
                                            val itemComposerImpl = itemComposer as xv0
                                            // Item flags follow the same scheme: itemScope takes
                                            // bits 1–3, and the index group takes bits 4–6 (32
                                            // changed, 16 same).
                                            val itemDirty = if ((itemChanged and 6) == 0) {
                                                itemChanged or (if (itemComposerImpl.f(itemScope)) 4 else 2)
                                            } else {
                                                itemChanged
                                            }
                                            // 0x93 keeps bits 0, 1, 4 and 7, and 146 is 128 + 16 +
                                            // 2. The item is bypassed only when bit 7 is set, both
                                            // groups read unchanged, bit 0 is clear and A() is
                                            // true.
                                            if (((if ((itemChanged and 0x30) == 0) {
                                                    itemDirty or (if (itemComposerImpl.d(index)) 32 else 16)
                                                } else {
                                                    itemDirty
                                                }) and 0x93) == 146 && itemComposerImpl.A()
                                            ) {
                                                com.sytanex.nebulos.api.R()
                                            } else {
                                                // index is the list position, and rowIndex is the
                                                // entry of rows it maps to. Every displayOrder value
                                                // must be a valid index into rows, or rows[rowIndex]
                                                // throws.
                                                val rowIndex = displayOrder[index]
                                                itemComposerImpl.W(-1211167289)
                                                val row = rows[rowIndex]
                                                model.revision
                                                // Each item caches its own interaction source on the
                                                // first pass and reuses it afterwards.
                                                var interactions = itemComposerImpl.L()
                                                val itemEmpty = l00.a
                                                if (interactions === itemEmpty) {
                                                    interactions = ss1()
                                                    itemComposerImpl.g0(interactions)
                                                }
                                                val interactionSource = interactions as ss1
                                                // The click lambda is rebuilt when the model or
                                                // rowIndex changes. It calls model.select with the
                                                // row index, not the list position.
                                                val clickChanged = itemComposerImpl.h(model) or itemComposerImpl.d(rowIndex)
                                                var onClick = itemComposerImpl.L()
                                                if (clickChanged || onClick === itemEmpty) {
                                                    onClick = { model.select(rowIndex) }
                                                    itemComposerImpl.g0(onClick)
                                                }
                                                val base = vq1.a
                                                val clickableModifier = t61.M(base, interactionSource, null, true, onClick as () -> Unit)
                                                // This item draws rows[0] and rows[1] together only
                                                // when both are Top rows and the item maps to row 0.
                                                // Every other case goes to the single-row branch.
                                                if (rowIndex == 0 && rows.size > 1 && row is MenuRowModel.Top &&
                                                    rows[1] is MenuRowModel.Top
                                                ) {
                                                    // The first two top-level rows share one line as two tiles.
                                                    itemComposerImpl.W(-1210813859)
                                                    // The line node takes full width and holds two
                                                    // tiles; each tile gets jj2.a() as its modifier.
                                                    val lineModifier = j7.s(base, 1f)
                                                    val rowPolicy = ej2.a(eh(8f, f(3)), pg0.o, itemComposerImpl, 6)
                                                    // The layout policy, key hash, locals and
                                                    // materialized modifier are all gathered before Z()
                                                    // and applied after it. The key hash is written only
                                                    // when S is true or the stored value differs.
                                                    val rowKeyHash = ub3.u(itemComposerImpl)
                                                    val rowLocals = itemComposerImpl.l()
                                                    val rowMaterialized = q70.G(itemComposerImpl, lineModifier)
                                                    val constructor = e00.b
                                                    itemComposerImpl.Z()
                                                    if (itemComposerImpl.S) {
                                                        itemComposerImpl.k(constructor)
                                                    } else {
                                                        itemComposerImpl.j0()
                                                    }
                                                    val setPolicy = e00.e
                                                    wn1.x(itemComposerImpl, setPolicy, rowPolicy)
                                                    val setLocals = e00.d
                                                    wn1.x(itemComposerImpl, setLocals, rowLocals)
                                                    val setKeyHash = e00.f
                                                    if (itemComposerImpl.S || itemComposerImpl.L() != rowKeyHash) {
                                                        itemComposerImpl.g0(rowKeyHash)
                                                        itemComposerImpl.b(setKeyHash, rowKeyHash)
                                                    }
                                                    val setModifier = e00.c
                                                    wn1.x(itemComposerImpl, setModifier, rowMaterialized)
                                                    // The first tile repeats the node sequence with a
                                                    // top-start box policy.
                                                    val firstTileModifier = jj2.a()
                                                    val topStart = pg0.f
                                                    val firstPolicy = jo.d(topStart, false)
                                                    val firstKeyHash = ub3.u(itemComposerImpl)
                                                    val firstLocals = itemComposerImpl.l()
                                                    val firstMaterialized = q70.G(itemComposerImpl, firstTileModifier)
                                                    itemComposerImpl.Z()
                                                    if (itemComposerImpl.S) {
                                                        itemComposerImpl.k(constructor)
                                                    } else {
                                                        itemComposerImpl.j0()
                                                    }
                                                    wn1.x(itemComposerImpl, setPolicy, firstPolicy)
                                                    wn1.x(itemComposerImpl, setLocals, firstLocals)
                                                    if (itemComposerImpl.S || itemComposerImpl.L() != firstKeyHash) {
                                                        itemComposerImpl.g0(firstKeyHash)
                                                        itemComposerImpl.b(setKeyHash, firstKeyHash)
                                                    }
                                                    wn1.x(itemComposerImpl, setModifier, firstMaterialized)
                                                    // Tile selection compares model.cursor with fixed
                                                    // row indices: 0 for the first tile and 1 for the
                                                    // second.
                                                    val firstSelected = model.cursor == 0
                                                    val stable = MenuModel.`$stable`
                                                    // The first tile reuses clickableModifier, which
                                                    // selects rowIndex, and that is 0 in this branch.
                                                    RowItem(model, row, firstSelected, clickableModifier, itemComposerImpl, stable)
                                                    itemComposerImpl.p(true)
                                                    val secondTileModifier = jj2.a()
                                                    val secondPolicy = jo.d(topStart, false)
                                                    val secondKeyHash = ub3.u(itemComposerImpl)
                                                    val secondLocals = itemComposerImpl.l()
                                                    val secondMaterialized = q70.G(itemComposerImpl, secondTileModifier)
                                                    itemComposerImpl.Z()
                                                    if (itemComposerImpl.S) {
                                                        itemComposerImpl.k(constructor)
                                                    } else {
                                                        itemComposerImpl.j0()
                                                    }
                                                    wn1.x(itemComposerImpl, setPolicy, secondPolicy)
                                                    wn1.x(itemComposerImpl, setLocals, secondLocals)
                                                    if (itemComposerImpl.S || itemComposerImpl.L() != secondKeyHash) {
                                                        itemComposerImpl.g0(secondKeyHash)
                                                        itemComposerImpl.b(setKeyHash, secondKeyHash)
                                                    }
                                                    wn1.x(itemComposerImpl, setModifier, secondMaterialized)
                                                    val secondRow = rows[1]
                                                    // The second tile caches its own interaction source
                                                    // and click lambda so it responds apart from the
                                                    // first tile.
                                                    val secondSelected = model.cursor == 1
                                                    var secondInteractions = itemComposerImpl.L()
                                                    if (secondInteractions === itemEmpty) {
                                                        secondInteractions = ss1()
                                                        itemComposerImpl.g0(secondInteractions)
                                                    }
                                                    val secondInteractionSource = secondInteractions as ss1
                                                    val modelChanged = itemComposerImpl.h(model)
                                                    var secondOnClick = itemComposerImpl.L()
                                                    // Its click lambda always selects row 1, so only a
                                                    // model change rebuilds it.
                                                    if (modelChanged || secondOnClick === itemEmpty) {
                                                        secondOnClick = { model.select(1) }
                                                        itemComposerImpl.g0(secondOnClick)
                                                    }
                                                    RowItem(
                                                        model,
                                                        secondRow,
                                                        secondSelected,
                                                        t61.M(base, secondInteractionSource, null, true, secondOnClick as () -> Unit),
                                                        itemComposerImpl,
                                                        stable,
                                                    )
                                                    // The closing calls match the openings in reverse
                                                    // order: second tile, line node, then the W group
                                                    // opened for this branch.
                                                    itemComposerImpl.p(true)
                                                    itemComposerImpl.p(true)
                                                    itemComposerImpl.p(false)
                                                } else {
                                                    // In the general branch a row is selected when its
                                                    // row index equals model.cursor.
                                                    itemComposerImpl.W(653699524)
                                                    RowItem(
                                                        model,
                                                        row,
                                                        rowIndex == model.cursor,
                                                        clickableModifier,
                                                        itemComposerImpl,
                                                        MenuModel.`$stable`,
                                                    )
                                                    itemComposerImpl.p(false)
                                                }
                                                // This closes the W(-1211167289) group opened for
                                                // every item, whichever branch ran.
                                                itemComposerImpl.p(false)
                                            }
                                        })
                                        (listScope as ld1).b(count, null, itemContentType, itemContent)
                                        if (model.status.length > 0 || model.stateUnavailableReason != null) {
                                            ud1.a(listScope, null, kz(-344189467, true, { statusScope: ec1, statusComposer: m00, statusChanged: Int ->
                                                val statusComposerImpl = statusComposer as xv0
                                                if ((statusChanged and 0x11) == 16 && statusComposerImpl.A()) {
                                                    com.sytanex.nebulos.api.R()
                                                } else {
                                                    // Status text takes priority; the unavailable-state
                                                    // reason is shown only when status is empty, and ""
                                                    // if both are absent at draw time.
                                                    var status = model.status
                                                    if (status.length == 0) {
                                                        status = model.stateUnavailableReason ?: ""
                                                    }
                                                    // Status text uses padding 4f and 4f, the Dim
                                                    // colour, the Silkscreen font and a size from
                                                    // ff1.u(11).
                                                    val statusModifier = ub3.L(vq1.a, 4f, 4f)
                                                    val color = Dim
                                                    val font = Silkscreen
                                                    val size = ff1.u(11)
                                                    b61.c(
                                                        status,
                                                        statusModifier,
                                                        e73(color, size, null, font, 0L, 0, 0L, 16777180),
                                                        0,
                                                        false,
                                                        0,
                                                        0,
                                                        statusComposer,
                                                        48,
                                                        504,
                                                    )
                                                }
                                            }), 3)
                                        }
                                    }
                                    contentComposerImpl.g0(listContent)
                                }
                                // The list gets the bordered sheet modifier, the shared listState,
                                // padding, spacing and the cached list lambda.
                                j7.f(
                                    borderedModifier,
                                    listState,
                                    padding,
                                    spacing,
                                    null,
                                    null,
                                    false,
                                    listContent as (ud1) -> Unit,
                                    contentComposerImpl,
                                    24960,
                                )
                            }
                        }, sheetComposerImpl),
                        sheetComposerImpl,
                        200064,
                    )
                }
            }, composerImpl),
            composerImpl,
            3126,
        )
    }
    // r() can return null, and then no restart lambda is set. Otherwise the lambda calls this
    // function again with the same model and with changed ORed with 1, passed through mm1.C.
    composerImpl.r()?.d = { restartComposer: m00, _: Int ->
        MenuPanelContent(model, restartComposer, mm1.C(changed or 1))
    }
}

/**
 * Public entry point. Bit 1 of defaults means the caller omitted modifier, and vq1.a is then used
 * in its place.
 */
fun NebulosMenuContent(model: MenuModel, modifier: yq1?, composer: m00, changed: Int, defaults: Int) {
    val composerImpl = composer as xv0
    composerImpl.X(1048062045)
    var currentModifier = modifier
    var dirty = if ((changed and 6) == 0) {
        (if (if ((changed and 8) == 0) composerImpl.f(model) else composerImpl.h(model)) 4 else 2) or changed
    } else {
        changed
    }
    // An omitted modifier gets both bits of 0x30 set, so no composer check is made for it.
    // Otherwise the modifier group takes 32 or 16 from f(currentModifier).
    val modifierDefault = defaults and 2
    if (modifierDefault != 0) {
        dirty = dirty or 0x30
    } else if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composerImpl.f(currentModifier)) 32 else 16)
    }
    // 0x13 keeps bits 0, 1 and 4, and 18 is bits 1 and 4. Both groups must read unchanged, with
    // bit 0 clear and A() true, before the body is bypassed.
    if ((dirty and 0x13) == 18 && composerImpl.A()) {
        com.sytanex.nebulos.api.R()
    } else {
        if (modifierDefault != 0) {
            currentModifier = vq1.a
        }
        // A null modifier passed without bit 1 in defaults throws here.
        val resolvedModifier = currentModifier!!
        // When the model is closed nothing is emitted. The restart lambda is still registered so a
        // later pass can draw the menu once isOpen becomes true.
        if (!model.isOpen) {
            composerImpl.r()?.d = { restartComposer: m00, _: Int ->
                NebulosMenuContent(model, resolvedModifier, restartComposer, mm1.C(changed or 1), defaults)
            }
            return
        }
        // Dimmed full-screen backdrop behind the sheet.
        val backdropModifier = fl3.f(resolvedModifier.c(j7.o), gx.b(0.45f, gx.b), fl3.d)
        // The tap handler is cached once and has an empty body. It is attached to the backdrop box
        // through zu(0, …) and k00.
        var onBackdropTap = composerImpl.L()
        if (onBackdropTap === l00.a) {
            onBackdropTap = {}
            composerImpl.g0(onBackdropTap)
        }
        val tapHandler = zu(0, onBackdropTap as () -> Unit)
        val boxModifier = backdropModifier.c(k00(tapHandler))
        // The backdrop node follows the usual order: policy, locals, key hash, then modifier, with
        // the key hash written only when S is true or the stored value differs.
        val boxPolicy = jo.d(pg0.f, false)
        val keyHash = ub3.u(composerImpl)
        val locals = composerImpl.l()
        val materialized = q70.G(composerImpl, boxModifier)
        val constructor = e00.b
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        wn1.x(composerImpl, e00.e, boxPolicy)
        wn1.x(composerImpl, e00.d, locals)
        val setKeyHash = e00.f
        if (composerImpl.S || composerImpl.L() != keyHash) {
            composerImpl.g0(keyHash)
            composerImpl.b(setKeyHash, keyHash)
        }
        wn1.x(composerImpl, e00.c, materialized)
        // The model's bits from dirty, ORed with MenuModel.$stable, are forwarded. When they are
        // non-zero, MenuPanelContent uses them instead of asking the composer again.
        MenuPanelContent(model, composerImpl, MenuModel.`$stable` or (dirty and 0xe))
        composerImpl.p(true)
        // The defaulted modifier is kept so the restart lambda passes a concrete value rather than
        // null.
        currentModifier = resolvedModifier
    }
    val restartModifier = currentModifier
    composerImpl.r()?.d = { restartComposer: m00, _: Int ->
        NebulosMenuContent(model, restartModifier, restartComposer, mm1.C(changed or 1), defaults)
    }
}

/**
 * Parameter groups: model takes bits 1–3, row 4–6, selected 7–9 and modifier 10–12. 0x493 keeps
 * bits 0, 1, 4, 7 and 10; 1170 is 2 + 16 + 128 + 1024, so all four groups must read unchanged
 * before the body is bypassed.
 */
private fun RowItem(model: MenuModel, row: MenuRowModel, selected: Boolean, modifier: yq1, composer: m00, changed: Int) {
    var dirty = changed
    val textAlignment = pg0.i
    val boxAlignment = pg0.f
    val composerImpl = composer as xv0
    composerImpl.X(-1295553716)
    if ((changed and 6) == 0) {
        dirty = (if (if ((changed and 8) == 0) composerImpl.f(model) else composerImpl.h(model)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (if ((changed and 0x40) == 0) composerImpl.f(row) else composerImpl.h(row)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composerImpl.g(selected)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composerImpl.f(modifier)) 2048 else 1024)
    }
    if ((dirty and 0x493) == 1170 && composerImpl.A()) {
        com.sytanex.nebulos.api.R()
    } else {
        val regular = l43.b
        val emphasized = l43.c
        val boxScope = oo.a
        var trailing = ""
        when (row) {
            is MenuRowModel.Top -> {
                composerImpl.W(-1264436043)
                // A Top row counts as expanded when model.expanded equals its action. It is
                // disabled when model.isDisabled(action) returns true.
                val expanded = model.expanded == row.action
                val disabled = model.isDisabled(row.action)
                // Only the FAST_FORWARD row can be fastForwarding, and only while
                // model.isFastForwarding() returns true.
                val fastForwarding = row.action == MenuAction.FAST_FORWARD && model.isFastForwarding()
                // Text colour priority is selected, then disabled, then CLOSE_GAME (danger), then
                // fast-forwarding (Accent), then the default light colour. Example: a selected
                // disabled row uses OnAccent, not Dim.
                val content = if (selected) {
                    OnAccent
                } else if (disabled) {
                    Dim
                } else if (row.action == MenuAction.CLOSE_GAME) {
                    MenuStyle.danger
                } else if (fastForwarding) {
                    Accent
                } else {
                    b61.f(0xFFE6E6EA)
                }
                // LOAD_STATE and SAVE_STATE rows are the two tiles of the shared line. They get 6f
                // horizontal padding, alignment pg0.j, size 13 and 3 instead of 5 as the eighth
                // e73.a argument.
                val stateRow = row.action == MenuAction.LOAD_STATE || row.action == MenuAction.SAVE_STATE
                val rowModifier = ub3.L(
                    modifier.button(selected, highlighted = fastForwarding),
                    if (stateRow) 6f else MenuStyle.rowPaddingHorizontal,
                    12f,
                )
                val boxPolicy = jo.d(boxAlignment, false)
                val keyHash = ub3.u(composerImpl)
                val locals = composerImpl.l()
                val materialized = q70.G(composerImpl, rowModifier)
                val constructor = e00.b
                composerImpl.Z()
                if (composerImpl.S) {
                    composerImpl.k(constructor)
                } else {
                    composerImpl.j0()
                }
                wn1.x(composerImpl, e00.e, boxPolicy)
                wn1.x(composerImpl, e00.d, locals)
                val setKeyHash = e00.f
                if (composerImpl.S || composerImpl.L() != keyHash) {
                    composerImpl.g0(keyHash)
                    composerImpl.b(setKeyHash, keyHash)
                }
                wn1.x(composerImpl, e00.c, materialized)
                // Four actions have fixed titles here; every other action takes its title from
                // MenuModel.title.
                val title = when (row.action) {
                    MenuAction.CHANGE_CONTROLLER_MAPPING -> "Controller Mapping"
                    MenuAction.FAST_FORWARD -> "Fast Forward"
                    MenuAction.SAVE_STATE -> "Save State"
                    MenuAction.LOAD_STATE -> "Load State"
                    else -> MenuModel.title(row.action)
                }
                b61.c(
                    title,
                    boxScope.a(if (stateRow) pg0.j else textAlignment),
                    e73.a(
                        style(content, if (stateRow) ff1.u(13) else MenuStyle.fontSize),
                        0L,
                        0L,
                        null,
                        null,
                        0L,
                        if (selected) emphasized else regular,
                        if (stateRow) 3 else 5,
                        0L,
                        null,
                        16740351,
                    ),
                    0,
                    false,
                    2,
                    0,
                    composerImpl,
                    1572864,
                    440,
                )
                // Trailing marker rules: state rows get none and disabled rows get "N/A".
                // FAST_FORWARD gets none, and CLOSE_GAME gets "v" only when expanded. Any other
                // row gets "v" when expanded and ">" otherwise. Example: a collapsed CLOSE_GAME
                // row shows no marker.
                if (!stateRow) {
                    if (disabled) {
                        trailing = "N/A"
                    } else if (row.action != MenuAction.FAST_FORWARD && (row.action != MenuAction.CLOSE_GAME || expanded)) {
                        trailing = if (expanded) "v" else ">"
                    }
                }
                // An empty marker still opens and closes a separate group, so the group sequence
                // differs between the two cases.
                if (trailing.length > 0) {
                    composerImpl.W(-1553303795)
                    b61.c(
                        trailing,
                        boxScope.a(pg0.k),
                        style(if (selected) OnAccent else Dim),
                        0,
                        false,
                        0,
                        0,
                        composerImpl,
                        0,
                        504,
                    )
                } else {
                    composerImpl.W(-907682248)
                }
                composerImpl.p(false)
                composerImpl.p(true)
                composerImpl.p(false)
            }

            is MenuRowModel.Confirm -> {
                composerImpl.W(513464871)
                // A confirm row shows "Yes, close game" in the danger colour when row.yes holds,
                // and "Cancel" in the light colour otherwise.
                Sub(
                    modifier,
                    selected,
                    if (row.yes) "Yes, close game" else "Cancel",
                    "",
                    if (row.yes) MenuStyle.danger else b61.f(0xFFE6E6EA),
                    composerImpl,
                    (dirty shr 9 and 0xe) or 0xc00 or (dirty shr 3 and 0x70),
                )
                composerImpl.p(false)
            }

            is MenuRowModel.Slot -> {
                composerImpl.W(513469827)
                val slot = row.slot
                val base = vq1.a
                SlotRow(
                    model,
                    slot,
                    modifier,
                    if (selected) fl3.f(base, Accent, fl3.d) else base,
                    composerImpl,
                    (dirty shr 3 and 0x380) or (MenuModel.`$stable` or (dirty and 0xe)),
                )
                composerImpl.p(false)
            }

            is MenuRowModel.Bind -> {
                composerImpl.W(-1262182095)
                // While model.capturingPad equals this pad the value reads "PRESS..."; otherwise
                // it reads mapping.describe(pad).
                val capturing = model.capturingPad == row.pad
                Sub(
                    modifier,
                    selected,
                    model.padLabel(row.pad),
                    if (capturing) "PRESS..." else model.mapping.describe(row.pad),
                    b61.f(0xFFE6E6EA),
                    composerImpl,
                    (dirty shr 9 and 0xe) or 0x6000 or (dirty shr 3 and 0x70),
                )
                composerImpl.p(false)
            }

            is MenuRowModel.Hot -> {
                composerImpl.W(-1261951486)
                val capturing = model.capturingHotkey == row.action
                // When hotkeys.title returns null, the label comes from MenuModel.title passed
                // through zy2.R. While capturing this action the value reads "HOLD...".
                val title = model.hotkeys.title(row.action)
                Sub(
                    modifier,
                    selected,
                    title ?: zy2.R(MenuModel.title(row.action), "Change Controller Mapping", "Mapping"),
                    if (capturing) "HOLD..." else model.hotkeys.describe(row.action),
                    b61.f(0xFFE6E6EA),
                    composerImpl,
                    (dirty shr 9 and 0xe) or 0x6000 or (dirty shr 3 and 0x70),
                )
                composerImpl.p(false)
            }

            MenuRowModel.Undo -> {
                composerImpl.W(513492095)
                // The Undo, Option, Toggle and Toggle2 branches share one layout: a box on a
                // button plate with rowPaddingHorizontal and 12f padding. Only the text differs.
                val rowModifier = ub3.L(modifier.button(selected), MenuStyle.rowPaddingHorizontal, 12f)
                val boxPolicy = jo.d(boxAlignment, false)
                val keyHash = ub3.u(composerImpl)
                val locals = composerImpl.l()
                val materialized = q70.G(composerImpl, rowModifier)
                val constructor = e00.b
                composerImpl.Z()
                if (composerImpl.S) {
                    composerImpl.k(constructor)
                } else {
                    composerImpl.j0()
                }
                wn1.x(composerImpl, e00.e, boxPolicy)
                wn1.x(composerImpl, e00.d, locals)
                val setKeyHash = e00.f
                if (composerImpl.S || composerImpl.L() != keyHash) {
                    composerImpl.g0(keyHash)
                    composerImpl.b(setKeyHash, keyHash)
                }
                wn1.x(composerImpl, e00.c, materialized)
                b61.c(
                    "Undo Save State",
                    boxScope.a(textAlignment),
                    e73.a(
                        style(if (selected) OnAccent else b61.f(0xFFE6E6EA)),
                        0L,
                        0L,
                        null,
                        null,
                        0L,
                        if (selected) emphasized else regular,
                        5,
                        0L,
                        null,
                        16740351,
                    ),
                    0,
                    false,
                    2,
                    0,
                    composerImpl,
                    1572870,
                    440,
                )
                composerImpl.p(true)
                composerImpl.p(false)
            }

            MenuRowModel.Option -> {
                composerImpl.W(-1261211268)
                model.revision
                val rowModifier = ub3.L(modifier.button(selected), MenuStyle.rowPaddingHorizontal, 12f)
                val boxPolicy = jo.d(boxAlignment, false)
                val keyHash = ub3.u(composerImpl)
                val locals = composerImpl.l()
                val materialized = q70.G(composerImpl, rowModifier)
                val constructor = e00.b
                composerImpl.Z()
                if (composerImpl.S) {
                    composerImpl.k(constructor)
                } else {
                    composerImpl.j0()
                }
                wn1.x(composerImpl, e00.e, boxPolicy)
                wn1.x(composerImpl, e00.d, locals)
                val setKeyHash = e00.f
                if (composerImpl.S || composerImpl.L() != keyHash) {
                    composerImpl.g0(keyHash)
                    composerImpl.b(setKeyHash, keyHash)
                }
                wn1.x(composerImpl, e00.c, materialized)
                b61.c(
                    model.optionText ?: "",
                    boxScope.a(textAlignment),
                    e73.a(
                        style(if (selected) OnAccent else b61.f(0xFFE6E6EA)),
                        0L,
                        0L,
                        null,
                        null,
                        0L,
                        if (selected) emphasized else regular,
                        5,
                        0L,
                        null,
                        16740351,
                    ),
                    0,
                    false,
                    2,
                    0,
                    composerImpl,
                    1572864,
                    440,
                )
                composerImpl.p(true)
                composerImpl.p(false)
            }

            MenuRowModel.Toggle -> {
                composerImpl.W(-1260709316)
                model.revision
                val rowModifier = ub3.L(modifier.button(selected), MenuStyle.rowPaddingHorizontal, 12f)
                val boxPolicy = jo.d(boxAlignment, false)
                val keyHash = ub3.u(composerImpl)
                val locals = composerImpl.l()
                val materialized = q70.G(composerImpl, rowModifier)
                val constructor = e00.b
                composerImpl.Z()
                if (composerImpl.S) {
                    composerImpl.k(constructor)
                } else {
                    composerImpl.j0()
                }
                wn1.x(composerImpl, e00.e, boxPolicy)
                wn1.x(composerImpl, e00.d, locals)
                val setKeyHash = e00.f
                if (composerImpl.S || composerImpl.L() != keyHash) {
                    composerImpl.g0(keyHash)
                    composerImpl.b(setKeyHash, keyHash)
                }
                wn1.x(composerImpl, e00.c, materialized)
                b61.c(
                    model.toggleText ?: "",
                    boxScope.a(textAlignment),
                    e73.a(
                        style(if (selected) OnAccent else b61.f(0xFFE6E6EA)),
                        0L,
                        0L,
                        null,
                        null,
                        0L,
                        if (selected) emphasized else regular,
                        5,
                        0L,
                        null,
                        16740351,
                    ),
                    0,
                    false,
                    2,
                    0,
                    composerImpl,
                    1572864,
                    440,
                )
                composerImpl.p(true)
                composerImpl.p(false)
            }

            MenuRowModel.Toggle2 -> {
                composerImpl.W(-1260206341)
                model.revision
                val rowModifier = ub3.L(modifier.button(selected), MenuStyle.rowPaddingHorizontal, 12f)
                val boxPolicy = jo.d(boxAlignment, false)
                val keyHash = ub3.u(composerImpl)
                val locals = composerImpl.l()
                val materialized = q70.G(composerImpl, rowModifier)
                val constructor = e00.b
                composerImpl.Z()
                if (composerImpl.S) {
                    composerImpl.k(constructor)
                } else {
                    composerImpl.j0()
                }
                wn1.x(composerImpl, e00.e, boxPolicy)
                wn1.x(composerImpl, e00.d, locals)
                val setKeyHash = e00.f
                if (composerImpl.S || composerImpl.L() != keyHash) {
                    composerImpl.g0(keyHash)
                    composerImpl.b(setKeyHash, keyHash)
                }
                wn1.x(composerImpl, e00.c, materialized)
                // A null toggle2Text shows as an empty title.
                val text = model.toggle2Text ?: ""
                b61.c(
                    text,
                    boxScope.a(textAlignment),
                    e73.a(
                        style(if (selected) OnAccent else b61.f(0xFFE6E6EA)),
                        0L,
                        0L,
                        null,
                        null,
                        0L,
                        if (selected) emphasized else regular,
                        5,
                        0L,
                        null,
                        16740351,
                    ),
                    0,
                    false,
                    2,
                    0,
                    composerImpl,
                    1572864,
                    440,
                )
                composerImpl.p(true)
                composerImpl.p(false)
            }

            MenuRowModel.Reset -> {
                composerImpl.W(513553287)
                Sub(
                    modifier,
                    selected,
                    "Reset defaults",
                    "",
                    MenuStyle.danger,
                    composerImpl,
                    (dirty shr 9 and 0xe) or 0xd80 or (dirty shr 3 and 0x70),
                )
                composerImpl.p(false)
            }

            MenuRowModel.ClearHotkey -> {
                composerImpl.W(513556351)
                Sub(
                    modifier,
                    selected,
                    "Clear",
                    "",
                    b61.f(0xFFE6E6EA),
                    composerImpl,
                    (dirty shr 9 and 0xe) or 0x6d80 or (dirty shr 3 and 0x70),
                )
                composerImpl.p(false)
            }

            else -> {
                // An unmatched row type opens and closes its group, calls f.d() and returns. That
                // return skips the restart registration at the end.
                composerImpl.W(513402659)
                composerImpl.p(false)
                f.d()
                return
            }
        }
    }
    // A null from r() skips registration; otherwise the lambda calls RowItem again with the same
    // row and selection and with changed ORed with 1 through mm1.C.
    composerImpl.r()?.d = { restartComposer: m00, _: Int ->
        RowItem(model, row, selected, modifier, restartComposer, mm1.C(changed or 1))
    }
}

/**
 * Parameter groups: model takes bits 1–3, slotIndex 4–6, modifier 7–9 and background 10–12. The
 * 0x493 / 1170 test requires all four to read unchanged.
 */
private fun SlotRow(model: MenuModel, slotIndex: Int, modifier: yq1, background: yq1, composer: m00, changed: Int) {
    val composerImpl = composer as xv0
    composerImpl.X(85795377)
    var dirty = if ((changed and 6) == 0) {
        (if (if ((changed and 8) == 0) composerImpl.f(model) else composerImpl.h(model)) 4 else 2) or changed
    } else {
        changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composerImpl.d(slotIndex)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composerImpl.f(modifier)) 256 else 128)
    }
    if (((if ((changed and 0xc00) == 0) {
            dirty or (if (composerImpl.f(background)) 2048 else 1024)
        } else {
            dirty
        }) and 0x493) == 1170 && composerImpl.A()
    ) {
        com.sytanex.nebulos.api.R()
    } else {
        val context = composerImpl.j(l7.b) as Context
        val session = model.session
        // A session that is not a StateSlotProvider yields no info. The row then shows a blank
        // stamp and the placeholder tile.
        val provider = session as? StateSlotProvider
        val info = provider?.slotInfo(slotIndex)
        // The stamp text depends on the info. An existing slot formats timestampMs with the
        // Android pattern "MM/dd HH:mm", info that reports no save shows "EMPTY", and missing info
        // shows "".
        val stamp = if (info != null && info.exists) {
            DateFormat.format("MM/dd HH:mm", Date(info.timestampMs)).toString()
        } else if (info == null) {
            ""
        } else {
            "EMPTY"
        }
        // background is chained after modifier, then full width is applied, then ub3.N with 28f,
        // 8f, rowPaddingHorizontal and 8f.
        val rowModifier = ub3.N(j7.s(modifier.c(background), 1f), 28f, 8f, MenuStyle.rowPaddingHorizontal, 8f)
        val centerVertically = pg0.p
        // The row policy uses arrangement ub3.a and vertical alignment pg0.p.
        val rowPolicy = ej2.a(ub3.a, centerVertically, composerImpl, 48)
        val keyHash = ub3.u(composerImpl)
        val locals = composerImpl.l()
        val materialized = q70.G(composerImpl, rowModifier)
        val constructor = e00.b
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        val setPolicy = e00.e
        wn1.x(composerImpl, setPolicy, rowPolicy)
        val setLocals = e00.d
        wn1.x(composerImpl, setLocals, locals)
        val setKeyHash = e00.f
        if (composerImpl.S || composerImpl.L() != keyHash) {
            composerImpl.g0(keyHash)
            composerImpl.b(setKeyHash, keyHash)
        }
        val setModifier = e00.c
        wn1.x(composerImpl, setModifier, materialized)
        val thumbnail = info?.thumbnail
        val base = vq1.a
        if (thumbnail != null) {
            composerImpl.W(-974469410)
            // The thumbnail uses the same 48f by 32f sizing as the placeholder tile, so row height
            // does not depend on whether a thumbnail exists.
            j7.d(q8(thumbnail), null, j7.B(j7.P(base, 48f), 32f), composerImpl, 25008, 232)
            composerImpl.p(false)
        } else {
            // Placeholder tile when the slot has no thumbnail.
            composerImpl.W(-974465623)
            jo.a(fl3.f(j7.B(j7.P(base, 48f), 32f), gx.b(0.08f, gx.c), fl3.d), composerImpl, 6)
            composerImpl.p(false)
        }
        // A fixed 10f spacer separates the tile from the text column.
        jo.a(j7.P(base, 10f), composerImpl, 6)
        // The weight of 1f with true makes the text column fill the space left after the tile and
        // spacer.
        val weight = yb1(1f, true)
        val columnPolicy = ej2.a(ub3.d, pg0.o, composerImpl, 6)
        val columnKeyHash = ub3.u(composerImpl)
        val columnLocals = composerImpl.l()
        val columnMaterialized = q70.G(composerImpl, weight)
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        wn1.x(composerImpl, setPolicy, columnPolicy)
        wn1.x(composerImpl, setLocals, columnLocals)
        if (composerImpl.S || composerImpl.L() != columnKeyHash) {
            composerImpl.g0(columnKeyHash)
            composerImpl.b(setKeyHash, columnKeyHash)
        }
        wn1.x(composerImpl, setModifier, columnMaterialized)
        // The label uses the raw slotIndex. The timestamp below it is smaller, in Dim, with 1 as
        // the sixth argument.
        b61.c("Slot $slotIndex", null, style(gx.c, ff1.u(12)), 0, false, 0, 0, composerImpl, 0, 506)
        composerImpl.p(true)
        b61.c(stamp, null, style(Dim, ff1.u(9)), 0, false, 1, 0, composerImpl, 1572864, 442)
        composerImpl.p(true)
    }
    composerImpl.r()?.d = { restartComposer: m00, _: Int ->
        SlotRow(model, slotIndex, modifier, background, restartComposer, mm1.C(changed or 1))
    }
}

/**
 * Parameter groups: modifier takes bits 1–3, selected 4–6, title 7–9, value 10–12 and valueColor
 * 13–15. 0x2493 keeps bits 0, 1, 4, 7, 10 and 13; 9362 is 2 + 16 + 128 + 1024 + 8192.
 */
private fun Sub(
    modifier: yq1,
    selected: Boolean,
    title: String,
    value: String,
    valueColor: Long,
    composer: m00,
    changed: Int,
) {
    var dirty = changed
    val composerImpl = composer as xv0
    composerImpl.X(-1093860994)
    if ((changed and 6) == 0) {
        dirty = (if (composerImpl.f(modifier)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composerImpl.g(selected)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composerImpl.f(title)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composerImpl.f(value)) 2048 else 1024)
    }
    // The colour argument tints the title, not the value. The value text is always Dim, or
    // OnAccent when selected.
    val titleColor = valueColor
    // The colour group takes 16384 when e(valueColor) is true and 8192 otherwise, unless the
    // caller already set bits 13–14.
    val fullDirty = if ((changed and 0x6000) == 0) dirty or (if (composerImpl.e(valueColor)) 16384 else 8192) else dirty
    if ((fullDirty and 0x2493) == 9362 && composerImpl.A()) {
        com.sytanex.nebulos.api.R()
    } else {
        // Sub rows use an indented plate (indent = true) with rowPaddingHorizontal and 9f padding.
        val rowModifier = ub3.L(modifier.button(selected, indent = true), MenuStyle.rowPaddingHorizontal, 9f)
        // Title and value sit in one row with arrangement ub3.c and vertical alignment pg0.p.
        val rowPolicy = ej2.a(ub3.c, pg0.p, composerImpl, 54)
        val keyHash = ub3.u(composerImpl)
        val locals = composerImpl.l()
        val materialized = q70.G(composerImpl, rowModifier)
        val constructor = e00.b
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        wn1.x(composerImpl, e00.e, rowPolicy)
        wn1.x(composerImpl, e00.d, locals)
        val setKeyHash = e00.f
        if (composerImpl.S || composerImpl.L() != keyHash) {
            composerImpl.g0(keyHash)
            composerImpl.b(setKeyHash, keyHash)
        }
        wn1.x(composerImpl, e00.c, materialized)
        b61.c(
            title,
            null,
            e73.a(
                style(if (selected) OnAccent else titleColor, ff1.u(12)),
                0L,
                0L,
                null,
                null,
                0L,
                if (selected) l43.c else l43.b,
                3,
                0L,
                null,
                16740351,
            ),
            0,
            false,
            1,
            0,
            composerImpl,
            (fullDirty shr 6 and 0xe) or 0x180000,
            442,
        )
        // The value and its 10f spacer are drawn only for a non-empty value. Rows with "" show
        // just the title.
        if (value.length > 0) {
            composerImpl.W(-1735768940)
            jo.a(j7.P(vq1.a, 10f), composerImpl, 6)
            b61.c(
                value,
                null,
                style(if (selected) OnAccent else Dim, ff1.u(10)),
                0,
                false,
                1,
                0,
                composerImpl,
                (fullDirty shr 9 and 0xe) or 0x180000,
                442,
            )
        } else {
            composerImpl.W(-1735657464)
        }
        composerImpl.p(false)
        composerImpl.p(true)
    }
    // The restart lambda passes every argument unchanged, with changed ORed with 1 through mm1.C.
    composerImpl.r()?.d = { restartComposer: m00, _: Int ->
        Sub(modifier, selected, title, value, valueColor, restartComposer, mm1.C(changed or 1))
    }
}

// Rounded plate behind a row; the border is thicker and white when selected.
private fun yq1.button(
    selected: Boolean,
    indent: Boolean = false,
    highlighted: Boolean = false,
): yq1 {
    // One 8f shape is shared by the clip and the border, so fill and outline have the same
    // corners.
    val shape = ti2.a(8f)
    // indent feeds 12f into ub3.O; without it every offset is 0f. The plate is clipped to the
    // shape and filled with Accent when selected and Plate0 otherwise.
    val background = fl3.f(
        b02.l(j7.s(ub3.O(this, if (indent) 12f else 0f, 0f, 0f, 14), 1f), shape),
        if (selected) Accent else Plate0,
        fl3.d,
    )
    // Border priority is selected (3f in gx.c), then highlighted (2f in Accent), then the default
    // (2f in Plate). Example: a row both selected and highlighted gets the 3f gx.c border.
    val border = ub3.a(if (selected) 3f else 2f, if (selected) gx.c else if (highlighted) Accent else Plate)
    return ki2.o(background, border.a, border.b, shape)
}

/**
 * Every menu text style comes from here: the Silkscreen font with the given colour and a size that
 * defaults to MenuStyle.fontSize. Callers that need weight or the extra options wrap the result in
 * e73.a.
 */
private fun style(color: Long, size: Long = MenuStyle.fontSize): e73 {
    val font = Silkscreen
    return e73(color, size, null, font, 0L, 0, 0L, 16777180)
}
