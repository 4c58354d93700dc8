// Stand-in for Minecraft's client: MinecraftClient (class_310), Screen (class_437), TextRenderer (class_327)
// and DrawContext (class_332). Nothing is rendered: the DrawContext records what is drawn, with positions,
// so that the host program can print it.
package net.minecraft

/** One player's game client, holding the screen that is open. */
class class_310(val player: class_3222) {
    @JvmField var field_1755: class_437? = null // currentScreen

    /** Replaces the screen; the old one's removed() runs first. */
    fun method_1507(screen: class_437?) {
        val old = field_1755
        field_1755 = null
        old?.method_25432()
        field_1755 = screen
        screen?.let { it.client = this; it.field_22789 = WIDTH; it.field_22790 = HEIGHT }
    }

    companion object {
        /** The window size in GUI pixels. */
        const val WIDTH = 480
        const val HEIGHT = 270
    }
}

open class class_437(val title: class_2561) {
    @JvmField var field_22793 = class_327() // textRenderer
    @JvmField var field_22789 = 0           // width
    @JvmField var field_22790 = 0           // height
    var client: class_310? = null

    open fun method_25421() = true // shouldPause
    open fun method_25432() {}     // removed
    open fun method_25393() {}     // tick
    open fun method_25394(ctx: class_332, mouseX: Int, mouseY: Int, delta: Float) {}
    open fun method_25402(mouseX: Double, mouseY: Double, button: Int) = false
    open fun method_25401(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double) = false
    open fun method_25400(chr: Char, modifiers: Int) = false

    /** Escape closes the screen. */
    open fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (keyCode != 256) return false
        client?.method_1507(null)
        return true
    }
}

/** Every character is six pixels wide. */
class class_327 {
    fun method_1727(text: String) = text.length * CHAR_WIDTH
    fun method_27523(text: String, width: Int): String = text.take(maxOf(0, width / CHAR_WIDTH))
    fun method_27524(text: String, width: Int, backwards: Boolean): String =
        if (backwards) text.takeLast(maxOf(0, width / CHAR_WIDTH)) else method_27523(text, width)

    companion object { const val CHAR_WIDTH = 6 }
}

/** Records each draw call as a line. */
class class_332 {
    val drawn = mutableListOf<String>()

    fun method_25290(texture: class_2960, x: Int, y: Int, u: Float, v: Float, w: Int, h: Int, texW: Int, texH: Int) {
        drawn += "texture ${texture.path.substringAfterLast('/')} at $x,$y size ${w}x$h from ${u.toInt()},${v.toInt()}"
    }

    fun method_51427(stack: class_1799, x: Int, y: Int) {
        drawn += "item ${class_7923.field_41178.idOf(stack.item)} at $x,$y"
    }

    fun method_51433(renderer: class_327, text: String, x: Int, y: Int, color: Int, shadow: Boolean): Int {
        drawn += "text \"$text\" at $x,$y color ${"%06X".format(color and 0xFFFFFF)}"
        return x + renderer.method_1727(text)
    }

    fun method_25300(renderer: class_327, text: String, centerX: Int, y: Int, color: Int) {
        method_51433(renderer, text, centerX - renderer.method_1727(text) / 2, y, color, true)
    }

    fun method_51434(renderer: class_327, lines: List<class_2561>, x: Int, y: Int) {
        drawn += "tooltip at $x,$y: " + lines.joinToString(" | ") { it.getString() }
    }

    fun method_25294(x1: Int, y1: Int, x2: Int, y2: Int, color: Int) {
        drawn += "fill $x1,$y1 to $x2,$y2"
    }
}
