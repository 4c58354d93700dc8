/*
 * Carries a bundle of screen state, including a selection, resource counts, lists of augments,
 * jobs and entries, paging and a message, as one custom network payload. The data class holds the
 * values, write puts them into a buffer field by field, and the companion's read rebuilds them in
 * the same order. CODEC joins the two so the networking layer can encode and decode the payload.
 * PokeEntry, AugmentView and JobView each write and read their own fields inside the same buffer.
 */
package diax.apscloning.net

import net.minecraft.class_2540
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

data class StatePayload(
    val openScreen: Boolean,
    val selected: PokeEntry?,
    val cloneName: String,
    val restricted: Boolean,
    val dittoIcon: String,
    val dittoAvail: Int,
    val catalystIcon: String,
    val catalystCount: Int,
    val catalystNeed: Int,
    val fuelIcon: String,
    val fuelAvail: Int,
    val fuelNeed: Int,
    val augments: List<AugmentView>,
    val jobs: List<JobView>,
    val estimateMs: Long,
    val shinyText: String,
    val query: String,
    val page: Int,
    val pages: Int,
    val total: Int,
    val entries: List<PokeEntry>,
    val message: String,
    val error: Boolean,
) : class_8710 {

    /**
     * Returns the shared ID from the companion, so every instance reports the same payload type.
     */
    override fun method_56479(): class_8710.class_9154<out class_8710> = ID

    // Field order here must match Companion.read
    fun write(b: class_2540) {
        b.method_52964(openScreen)
        // The nullable selection goes out as a presence flag, followed by the entry only when the
        // flag is true. A null selection therefore costs one boolean, and read tests that flag
        // before calling PokeEntry.read.
        b.method_52964(selected != null)
        if (selected != null) selected.write(b)
        b.method_10814(cloneName); b.method_52964(restricted)
        b.method_10814(dittoIcon); b.method_10804(dittoAvail)
        b.method_10814(catalystIcon); b.method_10804(catalystCount); b.method_10804(catalystNeed)
        b.method_10814(fuelIcon); b.method_10804(fuelAvail); b.method_10804(fuelNeed)
        // Each list is written as its size and then its elements, so read can repeat that many
        // element reads. An empty list writes only a zero count.
        b.method_10804(augments.size); for (a in augments) a.write(b)
        b.method_10804(jobs.size); for (j in jobs) j.write(b)
        b.method_52974(estimateMs); b.method_10814(shinyText)
        b.method_10814(query); b.method_10804(page); b.method_10804(pages); b.method_10804(total)
        b.method_10804(entries.size); for (e in entries) e.write(b)
        b.method_10814(message); b.method_52964(error)
    }

    companion object {
        val ID: class_8710.class_9154<StatePayload> = class_8710.class_9154(id("state"))
        val CODEC: class_9139<class_9129, StatePayload> = class_9139.method_56438(
            { v, b -> v.write(b) },
            { b -> read(b) }
        )
        /**
         * Reads must happen in exactly the order write produced them. One misplaced read shifts
         * every later field and garbles the rest of the payload.
         */
        fun read(b: class_2540): StatePayload {
            val open = b.readBoolean(); val sel = if (b.readBoolean()) PokeEntry.read(b) else null
            val cloneName = b.method_19772(); val restricted = b.readBoolean()
            val dittoIcon = b.method_19772(); val dittoAvail = b.method_10816()
            val catIcon = b.method_19772(); val catCount = b.method_10816(); val catNeed = b.method_10816()
            val fuelIcon = b.method_19772(); val fuelAvail = b.method_10816(); val fuelNeed = b.method_10816()
            val augs = ArrayList<AugmentView>(); repeat(b.method_10816()) { augs.add(AugmentView.read(b)) }
            val jobs = ArrayList<JobView>(); repeat(b.method_10816()) { jobs.add(JobView.read(b)) }
            val est = b.readLong(); val shinyText = b.method_19772()
            val query = b.method_19772(); val page = b.method_10816(); val pages = b.method_10816(); val total = b.method_10816()
            val entries = ArrayList<PokeEntry>(); repeat(b.method_10816()) { entries.add(PokeEntry.read(b)) }
            val msg = b.method_19772(); val err = b.readBoolean()
            // The arguments are positional. Swapping two Int values such as page and pages would
            // still compile but would swap their meanings.
            return StatePayload(open, sel, cloneName, restricted, dittoIcon, dittoAvail, catIcon, catCount, catNeed,
                fuelIcon, fuelAvail, fuelNeed, augs, jobs, est, shinyText, query, page, pages, total, entries, msg, err)
        }
    }
}
