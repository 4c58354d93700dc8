/*
 * Draws a cloning machine screen from the latest state payload the server sent, and turns clicks,
 * scrolling and typing into action messages sent back over the network. The screen has three
 * pages: the main setup page, a picker for the original Pokémon and a marks page. Each render pass
 * clears and rebuilds a list of clickable rectangles and the tooltip as it draws, and the mouse
 * handler runs the matching rectangle's action, so clicks always act on what the last frame
 * showed. The displayed state changes only through update(), which also records when the payload
 * arrived so job timers keep counting down between payloads. Search text typed in the picker is
 * held back and sent once typing pauses for 250 ms.
 */
package diax.apscloning.client

import diax.apscloning.Augments
import diax.apscloning.Avail
import diax.apscloning.ClonerConfig
import diax.apscloning.Genes
import diax.apscloning.net.ActionPayload
import diax.apscloning.net.AugmentView
import diax.apscloning.net.PokeEntry
import diax.apscloning.net.StatePayload
import diax.apscloning.net.id
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.minecraft.class_124
import net.minecraft.class_1799
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_7923

/**
 * Only `state` comes from the server; the page, search text and focus live only on this screen, so
 * moving between the main and marks pages sends nothing.
 */
@Environment(EnvType.CLIENT)
class CloningScreen(private var state: StatePayload) : class_437(class_2561.method_43470("Cloning Machine")) {
    /**
     * Panel origin, recomputed at the start of every render from the screen size; click rectangles
     * use the values from the most recent render.
     */
    private var left = 0
    private var top = 0
    private var page = Page.MAIN
    /**
     * drawMain subtracts the time elapsed since this moment from each job's remainingMs, so timers
     * keep counting down between payloads.
     */
    private var receivedAt = System.currentTimeMillis()
    /**
     * Cleared and refilled on every render, so a click can only hit something the last frame drew.
     */
    private val hits = ArrayList<Hit>()
    /**
     * Whichever hovered element sets this last during drawing wins; it is drawn after everything
     * else so it sits on top.
     */
    private var tooltip: List<class_2561>? = null
    /**
     * Keyed by icon name and filled by stack() on first use.
     */
    private val stacks = HashMap<String, class_1799>()
    private var searchText = ""
    private var searchFocused = false
    /**
     * searchDirty marks typed text not yet sent; searchDirtyAt holds the time of the latest edit
     * for the 250 ms wait in the tick override.
     */
    private var searchDirty = false
    private var searchDirtyAt = 0L

    /**
     * Page, search text and focus are kept, so an open picker stays open when a new payload
     * arrives.
     */
    fun update(s: StatePayload) {
        state = s
        receivedAt = System.currentTimeMillis()
    }

    // Keeps the game running while the screen is open.
    override fun method_25421(): Boolean = false

    /**
     * Sends a "close" action with an empty argument when this hook runs.
     */
    override fun method_25432() {
        ClientPlayNetworking.send(ActionPayload("close", ""))
    }

    private fun send(type: String, arg: String = "") =
        ClientPlayNetworking.send(ActionPayload(type, arg))

    /**
     * Each edit moves searchDirtyAt forward, restarting the wait, so a burst of typing produces
     * one search.
     */
    private fun markSearchDirty() {
        searchDirty = true
        searchDirtyAt = System.currentTimeMillis()
    }

    // Sends the pending search, if any.
    private fun flushSearch() {
        // The flag is cleared before sending so a later tick does not send the same text again.
        if (!searchDirty) return
        searchDirty = false
        send("search", searchText)
    }

    override fun method_25393() {
        super.method_25393()
        // Example: keys typed at 0, 100 and 200 ms leave searchDirtyAt at 200, so the search goes
        // out on the first tick at or after 450 ms.
        if (searchDirty && System.currentTimeMillis() - searchDirtyAt >= 250) flushSearch()
    }

    private fun openPicker() {
        page = Page.PICKER
        // Focus is set so typing goes straight into the search box without clicking it first.
        searchFocused = true
        // Refresh the list for the current search text.
        send("search", searchText)
    }

    private fun backToMain() {
        page = Page.MAIN
        // Dropping focus stops the key and character handlers from capturing input once the picker
        // is gone.
        searchFocused = false
    }

    /**
     * Creates each stack once per icon name from id(name) and reuses it on later frames.
     */
    private fun stack(name: String): class_1799 = stacks.getOrPut(name) {
        class_1799(class_7923.field_41178.method_10223(id(name)))
    }

    private fun stretch(
        ctx: class_332, t: class_2960, x: Int, y: Int, w: Int, h: Int,
        u: Int, v: Int, texW: Int, texH: Int, regionW: Int
    ) {
        // Draws a width w from a texture region regionW wide as two halves: the left half samples
        // from u, the right half from the region's right end. Example: w = 24 with regionW 96
        // gives lw 12 at u 0 and rw 12 at u 84, so both edges of the region survive at any width.
        val lw = w / 2
        val rw = w - lw
        if (lw > 0) ctx.method_25290(t, x, y, u.toFloat(), v.toFloat(), lw, h, texW, texH)
        if (rw > 0) ctx.method_25290(t, x + lw, y, (u + regionW - rw).toFloat(), v.toFloat(), rw, h, texW, texH)
    }

    /**
     * Half-open bounds: x is inside and x + w is not, so rectangles that touch never both claim
     * the same pixel.
     */
    private fun inside(x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int) =
        mx in x until x + w && my in y until y + h

    private fun button(ctx: class_332, x: Int, y: Int, w: Int, label: String, mx: Int, my: Int, enabled: Boolean = true, onClick: () -> Unit) {
        val hover = enabled && inside(x, y, w, 20, mx, my)
        // Picks a row of the 96x60 button texture: normal at v 0, hovered at 20, disabled at 40. A
        // disabled button never shows hover.
        val v = if (!enabled) 40 else if (hover) 20 else 0
        stretch(ctx, BUTTON, x, y, w, 20, 0, v, 96, 60, 96)
        val color = if (enabled) 0xFFFFFF else 0x8A8A8A
        // The label is trimmed to w - 6 pixels and centered on x + w / 2.
        ctx.method_25300(field_22793, field_22793.method_27523(label, w - 6), x + w / 2, y + 6, color)
        // Disabled buttons add no hit, so a click on one reaches the base handler instead.
        if (enabled) hits.add(Hit(x, y, w, 20, onClick))
    }

    private fun slot(
        ctx: class_332, x: Int, y: Int, state: Int, icon: String,
        mx: Int, my: Int, tip: List<class_2561>, onClick: (() -> Unit)? = null
    ) {
        // The 72-wide slot texture holds four 18-pixel frames side by side, and state picks one;
        // SLOT_MISSING (2) samples from u = 36.
        ctx.method_25290(SLOT, x, y, (state * 18).toFloat(), 0f, 18, 18, 72, 18)
        ctx.method_51427(stack(icon), x + 1, y + 1)
        if (inside(x, y, 18, 18, mx, my)) tooltip = tip
        // Slots drawn without onClick, such as the fuel and catalyst slots, only show a tooltip.
        if (onClick != null) hits.add(Hit(x, y, 18, 18, onClick))
    }

    private fun row(ctx: class_332, x: Int, y: Int, w: Int, lit: Boolean) {
        // The row texture has the plain look at v 0 and the lit look at v 20.
        stretch(ctx, ROW, x, y, w, 20, 0, if (lit) 20 else 0, 240, 40, 240)
    }

    private fun label(ctx: class_332, text: String, x: Int, y: Int): Int =
        ctx.method_51433(field_22793, text, x, y, 0x9FD6E0, false)

    // Reason shown under an icon, from AugmentView.avail.
    private fun sourceLines(avail: Int): List<class_2561> = when (avail) {
        // Only PERMANENT and SINGLE are special; every other value, including NONE, reads as missing.
        Avail.PERMANENT.code -> listOf(class_2561.method_43470("Permanent: unlocked once used, no longer needed in the inventory").method_27692(class_124.field_1060))
        Avail.SINGLE.code -> listOf(class_2561.method_43470("Single use: consumed on start").method_27692(class_124.field_1065))
        else -> listOf(class_2561.method_43470("Missing from your inventory").method_27692(class_124.field_1061))
    }

    /**
     * Capitalizes only the first letter of each type and joins them with slashes, so ["fire",
     * "flying"] becomes "Fire/Flying".
     */
    private fun typesText(types: List<String>): String =
        types.joinToString("/") { it.replaceFirstChar { c -> c.uppercase() } }

    override fun method_25394(ctx: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        super.method_25394(ctx, mouseX, mouseY, delta)
        // Centers the W x H panel; on a 480 x 270 screen, left = 80 and top = 13.
        left = (field_22789 - W) / 2
        top = (field_22790 - H) / 2
        // Both are reset before drawing because the helpers add hits and set the tooltip as they
        // go.
        hits.clear()
        tooltip = null

        ctx.method_25290(BACKGROUND, left, top, 0f, 0f, W, H, W, H)
        val title = when (page) {
            Page.MAIN -> "Cloning Machine"
            Page.PICKER -> "Cloning Machine - Original"
            Page.MARKS -> "Cloning Machine - Marks"
        }
        ctx.method_51433(field_22793, title, left + 8, top + 6, 0xFFFFFF, true)

        when (page) {
            Page.MAIN -> drawMain(ctx, mouseX, mouseY)
            Page.PICKER -> drawPicker(ctx, mouseX, mouseY)
            Page.MARKS -> drawMarks(ctx, mouseX, mouseY)
        }

        // Status message (errors/feedback) clipped to the panel width, red when error.
        if (state.message.isNotEmpty()) {
            val msg = field_22793.method_27523(state.message, W - 20)
            ctx.method_51433(field_22793, msg, left + 10, top + H - 13, if (state.error) 0xFF6B6B else 0x7CFC9A, false)
        }
        // The tooltip is drawn last at the mouse position so nothing covers it.
        tooltip?.let { ctx.method_51434(field_22793, it, mouseX, mouseY) }
    }

    private fun drawMain(ctx: class_332, mx: Int, my: Int) {
        val s = state
        val x0 = left + 8
        val sel = s.selected
        // A key absent from the payload makes its augmentSlot draw nothing and add no hit; with
        // duplicate keys the later entry wins.
        val byKey = s.augments.associateBy { it.key }

        // Original row, fuel slot on its right.
        label(ctx, "Original Pok\u00e9mon", x0, top + 18)
        label(ctx, "Fuel", x0 + 236, top + 18)
        val rowY = top + 27
        // The row lights while hovered, and the hit added below spans all 232 pixels, so clicking
        // anywhere on it opens the picker.
        row(ctx, x0, rowY, 232, inside(x0, rowY, 232, 20, mx, my))
        if (sel == null) {
            ctx.method_51433(field_22793, "Click to choose a Pok\u00e9mon...", x0 + 8, rowY + 6, 0xB0B0B0, false)
        } else {
            val types = typesText(sel.types)
            val tw = field_22793.method_1727(types)
            // The name is trimmed to 212 - tw so it ends at most at x0 + 220 - tw, leaving 4
            // pixels before the right-aligned types at x0 + 224 - tw. With tw = 40 the name gets
            // 172 pixels.
            val txt = field_22793.method_27523(
                "${sel.name}${formSuffix(sel)}  Lv.${sel.level}  (${sel.where})", 212 - tw
            )
            ctx.method_51433(field_22793, txt, x0 + 8, rowY + 6,
                if (sel.restricted) GOLD else 0xFFFFFF, false)
            ctx.method_51433(field_22793, types, x0 + 224 - tw, rowY + 6, 0xC8E6EA, false)
        }
        hits.add(Hit(x0, rowY, 232, 20) { openPicker() })

        val ry = top + 28
        // Ditto and fuel slots show as missing only for Avail.NONE. The catalyst slot instead
        // compares counts: 1 held of 2 needed shows missing, while 2 of 2 shows OK.
        slot(ctx, x0 + 236, ry, if (s.dittoAvail == Avail.NONE.code) SLOT_MISSING else SLOT_OK, s.dittoIcon,
            mx, my, listOf(class_2561.method_43470("Perfected Ditto").method_27692(class_124.field_1068)) + sourceLines(s.dittoAvail))
        val catName = if (s.restricted) "Legendary Catalyst" else "Catalyst"
        val catalystState = if (s.catalystCount >= s.catalystNeed) SLOT_OK else SLOT_MISSING
        slot(ctx, x0 + 258, ry, catalystState, s.catalystIcon, mx, my,
            listOf(class_2561.method_43470("$catName x${s.catalystCount}").method_27692(class_124.field_1068),
                class_2561.method_43470("${s.catalystNeed} consumed per clone").method_27692(class_124.field_1080)))
        slot(ctx, x0 + 280, ry, if (s.fuelAvail == Avail.NONE.code) SLOT_MISSING else SLOT_OK, s.fuelIcon,
            mx, my, listOf(class_2561.method_43470("Fuel (any type of the original)").method_27692(class_124.field_1068)) + sourceLines(s.fuelAvail))

        // Result line and legendary note.
        val result = if (sel == null) "Result: -" else "Result: ${s.cloneName}"
        ctx.method_51433(field_22793, result, x0, top + 50, 0xFFFFFF, false)
        if (s.restricted) {
            ctx.method_51433(field_22793, "Legendary / Mythical: needs a Legendary Catalyst",
                x0 + field_22793.method_1727(result) + 10, top + 50, GOLD, false)
        }

        // IV maxers and IV minimizers: the two offers side by side.
        val stats = listOf("hp", "atk", "def", "spa", "spd", "spe")
        label(ctx, "IV Maxers", x0, top + 62)
        label(ctx, "IV Minimizers", x0 + COL2, top + 62)
        // Six slots 19 pixels apart per offer; minimizers start COL2 (160) to the right of the
        // maxers.
        stats.forEachIndexed { i, k ->
            augmentSlot(ctx, byKey["iv_$k"], x0 + i * 19, top + 71, mx, my)
            augmentSlot(ctx, byKey["ivmin_$k"], x0 + COL2 + i * 19, top + 71, mx, my)
        }

        // EV copies and move upgrades on the left; ability on the right.
        label(ctx, "Evs       Move", x0, top + 92)
        augmentSlot(ctx, byKey["ev_copy"], x0, top + 101, mx, my)
        for (n in 1..4) {
            // Move slots start 28 pixels in and sit 22 apart, move_1 at x0 + 28 through move_4 at
            // x0 + 94, so egg moves at x0 + 116 comes right after the fourth.
            augmentSlot(ctx, byKey["move_$n"], x0 + 28 + (n - 1) * 22, top + 101, mx, my)
        }
        // Egg moves directly to the right of the offers.
        augmentSlot(ctx, byKey["egg_moves"], x0 + 28 + 88, top + 101, mx, my)
        label(ctx, "Ability", x0 + COL2, top + 92)
        val abilities = listOf("ability_standard_1", "ability_standard_2", "ability_hidden")
        abilities.forEachIndexed { i, k ->
            augmentSlot(ctx, byKey[k], x0 + COL2 + i * 22, top + 101, mx, my)
        }
        label(ctx, "Speed", x0, top + 122)
        // The number of speed slots comes from ClonerConfig.SPEED_TIERS, with keys speed_1 up to
        // that count.
        for (n in 1..ClonerConfig.SPEED_TIERS) {
            augmentSlot(ctx, byKey["speed_$n"], x0 + (n - 1) * 19, top + 131, mx, my)
        }
        label(ctx, "Shiny boosters", x0 + COL2, top + 122)
        // The resulting odds always show in the column header.
        val odds = "Rate ${s.shinyText}"
        // Right-aligned: x = x0 + INNER - width puts the text's end at the panel's inner right
        // edge.
        ctx.method_51433(field_22793, odds,
            x0 + INNER - field_22793.method_1727(odds), top + 122, GOLD, false)
        for (n in 1..ClonerConfig.SHINY_BOOSTERS) {
            augmentSlot(ctx, byKey["shiny_$n"], x0 + COL2 + (n - 1) * 22, top + 131, mx, my)
        }
        // Size slots with marks (genes) on their right.
        label(ctx, "Size", x0, top + 152)
        // Keys come from Augments.SIZE_NAMES, one slot every 22 pixels.
        Augments.SIZE_NAMES.forEachIndexed { i, n ->
            augmentSlot(ctx, byKey["size_$n"], x0 + i * 22, top + 161, mx, my)
        }
        label(ctx, "Marks (genes)", x0 + COL2, top + 152)
        // One button: shows the active gene and opens the marks page.
        val activeGene = Genes.all.firstOrNull { byKey["gene_${it.key}"]?.enabled == true }
        button(ctx, x0 + COL2, top + 161, 144,
            if (activeGene != null) "Marks: ${activeGene.label}" else "Marks / Genes...",
            mx, my) {
            // This only switches the page; nothing is sent.
            page = Page.MARKS
        }

        // Separator, then the start button and machine timers.
        ctx.method_25294(x0, top + 184, x0 + INNER, top + 185, 0x4446C8DC)
        // Disabled while nothing is selected, so no hit exists and "start" cannot be sent.
        button(ctx, x0, top + 188, 96, "Start Cloning", mx, my, enabled = sel != null) { send("start") }
        ctx.method_51433(field_22793, "Time: ${fmt(s.estimateMs)}", x0, top + 212, 0xC8E6EA, false)

        // Running jobs (up to three) on the right side, idle when empty.
        val now = System.currentTimeMillis()
        if (s.jobs.isEmpty()) {
            ctx.method_51433(field_22793, "Machine idle", x0 + COL2, top + 188, 0x8FA9AE, false)
        } else {
            s.jobs.take(3).forEachIndexed { i, job ->
                val ly = top + 188 + i * 11
                // Example: remainingMs 10000 and 4000 ms since the payload arrived leave 6000;
                // with totalMs 20000, frac is 0.7 and the 52-pixel bar fills 36 pixels.
                val remaining = (job.remainingMs - (now - receivedAt)).coerceAtLeast(0L)
                // A totalMs of zero or less is treated as complete and shows a full bar.
                val frac = if (job.totalMs <= 0) 1.0 else (1.0 - remaining.toDouble() / job.totalMs).coerceIn(0.0, 1.0)
                ctx.method_51433(field_22793, fmt(remaining), x0 + COL2, ly, 0xC8E6EA, false)
                ctx.method_51433(field_22793, field_22793.method_27523(job.name, 56), x0 + COL2 + 32, ly, 0xC8E6EA, false)
                val bx = x0 + COL2 + 92
                val bw = 52
                stretch(ctx, BAR_BG, bx, ly, bw, 8, 0, 0, 100, 8, 100)
                val fw = (bw * frac).toInt()
                // A 1-pixel stretch would have lw 0 and sample the fill's right end (u 99), so one
                // pixel is drawn from u 0 instead. A width of 0 draws no fill.
                when {
                    fw >= 2 -> stretch(ctx, BAR_FILL, bx, ly, fw, 8, 0, 0, 100, 8, 100)
                    fw == 1 -> ctx.method_25290(BAR_FILL, bx, ly, 0f, 0f, 1, 8, 100, 8)
                }
            }
        }
    }

    private fun augmentSlot(ctx: class_332, a: AugmentView?, x: Int, y: Int, mx: Int, my: Int) {
        a ?: return
        // Enabled wins over availability, so an enabled augment shows active even when avail is
        // NONE.
        val st = if (a.enabled) SLOT_ACTIVE else if (a.avail == Avail.NONE.code) SLOT_MISSING else SLOT_EMPTY
        val tip = mutableListOf<class_2561>(class_2561.method_43470(a.label).method_27692(class_124.field_1068))
        tip.addAll(sourceLines(a.avail))
        tip.add(class_2561.method_43470(if (a.enabled) "Click to disable" else "Click to enable").method_27692(class_124.field_1080))
        // The click only sends a toggle; the slot's look changes when the next payload reports the
        // new enabled value.
        slot(ctx, x, y, st, a.icon, mx, my, tip) { send("toggle", a.key) }
    }

    // Marks page: one row per gene, clicking a row toggles that gene.
    private fun drawMarks(ctx: class_332, mx: Int, my: Int) {
        val x0 = left + 8
        val byKey = state.augments.associateBy { it.key }
        label(ctx, "Genes: enable one, the clone gets ONE random mark from its pool", x0, top + 18)
        Genes.all.forEachIndexed { i, g ->
            val a = byKey["gene_${g.key}"]
            // Gene rows are 20 pixels tall starting at top + 27, one per entry of Genes.all.
            val y = top + 27 + i * 20
            val enabled = a?.enabled ?: false
            val avail = a?.avail ?: Avail.NONE.code
            val hover = inside(x0, y, INNER, 20, mx, my)

            row(ctx, x0, y, INNER, hover || enabled)
            // A gene with no matching augment still gets a row, reads as Missing and adds no hit.
            if (a != null) ctx.method_51427(stack(a.icon), x0 + 4, y + 2)
            val nameColor = if (enabled) 0x7CFC9A
                else if (avail == Avail.NONE.code) 0x8A8A8A else 0xFFFFFF
            ctx.method_51433(field_22793, g.label, x0 + 26, y + 6, nameColor, false)
            ctx.method_51433(field_22793, "${g.marks.size} marks", x0 + 100, y + 6, 0xC8E6EA, false)
            val status = if (enabled) "ENABLED" else if (avail == Avail.PERMANENT.code) "Permanent"
                else if (avail == Avail.SINGLE.code) "Single use" else "Missing"
            val statusColor = if (enabled) 0x7CFC9A else if (avail == Avail.NONE.code) 0xFF6B6B
                else if (avail == Avail.SINGLE.code) GOLD else 0x9FD6E0
            ctx.method_51433(field_22793, status, x0 + INNER - 8 - field_22793.method_1727(status), y + 6, statusColor, false)

            // The hover tooltip lists every mark in the gene's pool, then the availability reason.
            if (hover) {
                val tip = mutableListOf<class_2561>(class_2561.method_43470("Gene: ${g.label}").method_27692(class_124.field_1068))
                tip.add(class_2561.method_43470("Gives one of:").method_27692(class_124.field_1080))
                for (mark in g.marks) tip.add(class_2561.method_43470(" - ${mark.label}").method_27692(class_124.field_1075))
                tip.addAll(sourceLines(avail))
                tip.add(class_2561.method_43470(if (enabled) "Click to disable" else "Click to enable").method_27692(class_124.field_1080))
                tooltip = tip
            }
            if (a != null) hits.add(Hit(x0, y, INNER, 20) { send("toggle", a.key) })
        }
        button(ctx, x0, top + 196, 70, "Back", mx, my) { backToMain() }
        val active = Genes.all.firstOrNull { byKey["gene_${it.key}"]?.enabled == true }
        ctx.method_51433(
            field_22793,
            if (active != null) "Active gene: ${active.label}" else "No gene active: the clone gets no mark",
            x0 + 80, top + 202, 0xC8E6EA, false
        )
    }

    private fun drawPicker(ctx: class_332, mx: Int, my: Int) {
        val s = state
        val x0 = left + 8
        label(ctx, "Choose the original (party, then PC boxes)", x0, top + 18)
        // s.total is drawn right-aligned across from the heading.
        val count = "${s.total} found"
        ctx.method_51433(field_22793, count, x0 + INNER - field_22793.method_1727(count), top + 18, 0xC8E6EA, false)

        val sy = top + 27
        // The search box texture shows the focused look at v 20.
        stretch(ctx, SEARCH, x0, sy, 276, 20, 0, if (searchFocused) 20 else 0, 240, 40, 240)
        // The placeholder shows only when the box is empty and unfocused; a focused empty box
        // shows the caret instead.
        if (searchText.isEmpty() && !searchFocused) {
            ctx.method_51433(field_22793, "Search name, type, box, legendary...", x0 + 22, sy + 6, 0x707C86, false)
        } else {
            val shown = field_22793.method_27524(searchText, 240, true)
            ctx.method_51433(field_22793, shown, x0 + 22, sy + 6, 0xFFFFFF, false)
            // The caret blinks, on for 500 ms and off for 500 ms, and sits just after the width of
            // the shown text.
            if (searchFocused && (System.currentTimeMillis() / 500) % 2 == 0L) {
                val cx = x0 + 22 + field_22793.method_1727(shown)
                ctx.method_25294(cx, sy + 5, cx + 1, sy + 15, -1)
            }
        }
        // The mouse handler clears focus before running hits, so this hit refocuses the box while
        // any other click leaves it unfocused.
        hits.add(Hit(x0, sy, 276, 20) { searchFocused = true })
        // Clearing sends the empty search at once instead of waiting for the 250 ms pause.
        button(ctx, x0 + 280, sy, 24, "x", mx, my, enabled = searchText.isNotEmpty()) {
            searchText = ""
            markSearchDirty()
            flushSearch()
        }

        // Entries are one page already chosen by the server; rows start at top + 51, below the
        // search box.
        s.entries.forEachIndexed { i, e ->
            val y = top + 51 + i * 20
            val chosen = s.selected?.uuid == e.uuid
            val hover = inside(x0, y, INNER, 20, mx, my)
            row(ctx, x0, y, INNER, hover || chosen)
            val types = typesText(e.types)
            val tw = field_22793.method_1727(types)
            // Trimmed to 280 - tw, the text ends at most at x0 + 288 - tw, 8 pixels before the
            // types at x0 + INNER - 8 - tw.
            val txt = field_22793.method_27523(
                "${e.where}: ${e.name}${formSuffix(e)}  Lv.${e.level}", 280 - tw
            )
            ctx.method_51433(field_22793, txt, x0 + 8, y + 6,
                if (chosen) 0x7CFC9A else if (e.restricted) GOLD else 0xFFFFFF, false)
            ctx.method_51433(field_22793, types, x0 + INNER - 8 - tw, y + 6, 0xC8E6EA, false)
            if (hover) {
                val tip = mutableListOf<class_2561>(
                    class_2561.method_43470(e.name).method_27692(class_124.field_1068),
                    class_2561.method_43470("Clone result: ${e.cloneName}").method_27692(class_124.field_1075)
                )
                if (e.restricted) tip.add(class_2561.method_43470("Legendary/Mythical: needs a Legendary Catalyst").method_27692(class_124.field_1065))
                tooltip = tip
            }
            // The screen returns to the main page at once; the main row shows the new choice only
            // after the next payload updates `selected`.
            hits.add(Hit(x0, y, INNER, 20) { send("select", e.uuid); backToMain() })
        }
        if (s.entries.isEmpty()) {
            ctx.method_51433(field_22793,
                if (searchText.isEmpty()) "No Pok\u00e9mon found." else "Nothing matches \"$searchText\".",
                x0 + 8, top + 58, 0xB0B0B0, false)
        }

        val by = top + 215
        // s.page is 0-based and shown +1; "<" is disabled on the first page and ">" on the last,
        // so requests stay within 0 to pages - 1.
        button(ctx, x0, by, 24, "<", mx, my, enabled = s.page > 0) { send("page", (s.page - 1).toString()) }
        button(ctx, x0 + 28, by, 24, ">", mx, my, enabled = s.page < s.pages - 1) { send("page", (s.page + 1).toString()) }
        ctx.method_51433(field_22793, "Page ${s.page + 1}/${s.pages}", x0 + 60, by + 6, 0xC8E6EA, false)
        button(ctx, x0 + 244, by, 60, "Back", mx, my) { backToMain() }
    }

    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Only button 0 clears focus and runs hits; other buttons go straight to the base handler.
        if (button == 0) {
            searchFocused = false
            // lastOrNull lets the rectangle added last, which was drawn on top, win where
            // rectangles overlap.
            val h = hits.lastOrNull { inside(it.x, it.y, it.w, it.h, mouseX.toInt(), mouseY.toInt()) }
            if (h != null) {
                h.onClick()
                return true
            }
        }
        return super.method_25402(mouseX, mouseY, button)
    }

    override fun method_25401(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (page == Page.PICKER) {
            // Scrolling up requests the previous page and down the next; the scroll is consumed on
            // the picker even at either end.
            if (verticalAmount > 0 && state.page > 0) send("page", (state.page - 1).toString())
            else if (verticalAmount < 0 && state.page < state.pages - 1) send("page", (state.page + 1).toString())
            return true
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    override fun method_25400(chr: Char, modifiers: Int): Boolean {
        if (page == Page.PICKER && searchFocused) {
            // Accepts printable characters, skipping control codes below 32 and 127, up to 32
            // characters.
            if (chr.code >= 32 && chr.code != 127 && searchText.length < 32) {
                searchText += chr
                markSearchDirty()
            }
            // Every character is consumed while the box is focused, even ones rejected above.
            return true
        }
        return super.method_25400(chr, modifiers)
    }

    override fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (page == Page.PICKER && searchFocused) {
            when (keyCode) {
                // Escape while typing only unfocuses; a second escape then falls to the check
                // below and returns to the main page.
                KEY_ESCAPE -> searchFocused = false
                KEY_BACKSPACE -> if (searchText.isNotEmpty()) {
                    searchText = searchText.dropLast(1)
                    markSearchDirty()
                }
                KEY_ENTER, KEY_KP_ENTER -> {
                    searchFocused = false
                    flushSearch()
                }
            }
            // Every key is consumed while the box is focused, including keys with no case here.
            return true
        }
        // Escape on the picker or marks page goes back to the main page; on the main page it
        // reaches the base handler.
        if (keyCode == KEY_ESCAPE && page != Page.MAIN) {
            backToMain()
            return true
        }
        return super.method_25404(keyCode, scanCode, modifiers)
    }

    /**
     * Both an empty form and "Normal" give no suffix; otherwise "Alola" becomes " [Alola]".
     */
    private fun formSuffix(e: PokeEntry): String =
        if (e.form.isEmpty() || e.form == "Normal") "" else " [${e.form}]"

    private fun fmt(ms: Long): String {
        // Whole seconds, minutes unpadded: 125000 ms gives "2:05", and negative input shows
        // "0:00".
        val s = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d".format(s / 60, s % 60)
    }

    private enum class Page { MAIN, PICKER, MARKS }
    /**
     * A clickable rectangle and the action run when button 0 lands inside it.
     */
    private class Hit(val x: Int, val y: Int, val w: Int, val h: Int, val onClick: () -> Unit)

    companion object {
        /**
         * Panel size; the background texture is drawn once at exactly this size.
         */
        const val W = 320
        const val H = 244

        private fun tex(name: String) = id("textures/gui/$name.png")

        private val BACKGROUND = tex("background")
        private val BUTTON = tex("button")
        private val SLOT = tex("slot")
        private val ROW = tex("row")
        private val SEARCH = tex("search")
        private val BAR_BG = tex("bar_bg")
        private val BAR_FILL = tex("bar_fill")

        /**
         * Frame indices into the slot texture; slot() multiplies them by 18 to get u.
         */
        private const val SLOT_EMPTY = 0
        private const val SLOT_OK = 1
        private const val SLOT_MISSING = 2
        private const val SLOT_ACTIVE = 3

        private const val GOLD = 0xFFD25A
        private const val KEY_ESCAPE = 256
        private const val KEY_ENTER = 257
        private const val KEY_BACKSPACE = 259
        private const val KEY_KP_ENTER = 335
        private const val INNER = 304  // panel inner width
        private const val COL2 = 160   // x offset of the right column
    }
}
