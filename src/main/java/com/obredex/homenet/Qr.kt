/*
 * Turns a string into a QR module matrix in six stages that all run inside encode. It picks the
 * smallest version 1–10 that fits the UTF-8 bytes, builds and pads the data codewords, then splits
 * them into blocks and appends Reed-Solomon codewords from reedSolomonRemainder and mul. It draws
 * the fixed patterns while marking them in a parallel func grid, zigzags the codewords into the
 * free cells, and finally tries masks. Each mask goes onto a copy, drawFormat writes that mask's
 * format bits, penalty scores the copy, and the lowest score wins. SPEC and ALIGN supply
 * per-version block sizes, ECC lengths and alignment centres.
 */
package com.obredex.homenet

import kotlin.math.abs

/**
 * Pure-Kotlin QR Code (Model 2) encoder — byte mode, versions 1–10,
 * ECC Level M, masks 0–7 with automatic penalty selection. No library
 * or platform dependency: a QR is just a boolean matrix, and the
 * caller draws it however it likes (on-screen canvas, saved bitmap).
 */
object Qr {

    /** Encode [text] into a boolean matrix (true = dark). Null if it
     *  exceeds version-10/Level-M byte capacity. */
    fun encode(text: String, forceMask: Int = -1): Array<BooleanArray>? {
        // ---- 1. choose version (smallest whose byte-mode data capacity fits)
        val data = text.toByteArray(Charsets.UTF_8)
        // ver stays 0 when no version fits, which makes encode return null below.
        var ver = 0
        for (v in 1..10) {
            val s = SPEC[v]!!
            // Data capacity in codewords is the sum of the data block lengths; ECC codewords come
            // on top of this, s.ecc per block.
            val dataCap = s.blocks.sum()
            val ccBits = if (v <= 9) 8 else 16   // byte-mode char-count indicator
            // Example: a 20-byte string needs 4 + 8 + 160 = 172 bits; version 1 holds 16 * 8 = 128
            // and version 2 holds 28 * 8 = 224, so ver becomes 2.
            val needBits = 4 + ccBits + data.size * 8
            if (needBits <= dataCap * 8) { ver = v; break }
        }
        if (ver == 0) return null

        val s = SPEC[ver]!!
        val ccBits = if (ver <= 9) 8 else 16

        // ---- 2. data bit stream: mode(0100) + count + bytes + terminator
        val bits = ArrayList<Boolean>(s.blocks.sum() * 8)
        // Appends the low n bits of v, most significant first.
        fun push(v: Int, n: Int) { for (i in n - 1 downTo 0) bits.add(((v shr i) and 1) == 1) }
        push(0b0100, 4)
        // The count is in UTF-8 bytes, not characters, so each non-ASCII character uses two to
        // four of the capacity.
        push(data.size, ccBits)
        for (b in data) push(b.toInt() and 0xFF, 8)
        val maxBits = s.blocks.sum() * 8
        // The terminator is up to four zero bits, cut short when less space remains, so the stream
        // never exceeds maxBits.
        push(0, minOf(4, maxBits - bits.size))          // terminator
        while (bits.size % 8 != 0) bits.add(false)      // byte-align
        // pack into codewords, then pad with 0xEC,0x11,...
        val cw = ArrayList<Int>(); var i = 0
        while (i < bits.size) {
            // Packs eight bits per codeword; this relies on the byte alignment just above so that
            // i + k stays in range.
            var b = 0; for (k in 0 until 8) b = (b shl 1) or (if (bits[i + k]) 1 else 0)
            cw.add(b); i += 8
        }
        val pads = intArrayOf(0xEC, 0x11); var p = 0
        // Fills the remaining data codewords with 0xEC, 0x11, 0xEC, … in turn.
        while (cw.size < s.blocks.sum()) { cw.add(pads[p % 2]); p++ }

        // ---- 3. split into blocks and append Reed-Solomon ecc
        val dataBlocks = ArrayList<IntArray>(); var off = 0
        // Blocks take consecutive codewords in table order; for version 4 that is codewords 0–31
        // and then 32–63.
        for (len in s.blocks) { dataBlocks.add(cw.subList(off, off + len).toIntArray()); off += len }
        val eccBlocks = dataBlocks.map { reedSolomonRemainder(it, s.ecc) }
        val codewords = ArrayList<Int>()
        val maxData = s.blocks.max()
        // Interleaves column by column across blocks. A shorter block drops out of the last
        // column, so for version 8 column 38 comes only from the two 39-long blocks.
        for (c in 0 until maxData) for (b in dataBlocks) if (c < b.size) codewords.add(b[c])
        for (c in 0 until s.ecc) for (e in eccBlocks) codewords.add(e[c])

        // ---- 4. build matrix with function patterns
        val size = ver * 4 + 17
        val m = Array(size) { BooleanArray(size) }       // module colours
        // func marks cells that data placement and masking must skip.
        val func = Array(size) { BooleanArray(size) }    // function-pattern cells
        fun set(x: Int, y: Int, v: Boolean) { m[y][x] = v; func[y][x] = true }

        // Distance d from the centre gives the rings: 0, 1 and 3 are dark, 2 is light, and 4 is
        // the light separator. Cells outside the grid are clipped at the edges.
        fun finder(cx: Int, cy: Int) {
            for (dy in -4..4) for (dx in -4..4) {
                val x = cx + dx; val y = cy + dy
                if (x < 0 || y < 0 || x >= size || y >= size) continue
                val d = maxOf(abs(dx), abs(dy))
                set(x, y, d != 2 && d != 4)
            }
        }
        // Centres sit three cells in from the top-left, top-right and bottom-left corners.
        finder(3, 3); finder(size - 4, 3); finder(3, size - 4)
        // timing
        for (k in 8 until size - 8) { set(k, 6, k % 2 == 0); set(6, k, k % 2 == 0) }
        // alignment
        val pos = ALIGN[ver]!!
        // Every pair of centres is used except the three that would overlap finders; for version 2
        // (size 25) only (18,18) remains, and version 1 has none.
        for (ay in pos) for (ax in pos) {
            if (ax == 6 && ay == 6) continue
            if (ax == 6 && ay == size - 7) continue
            if (ax == size - 7 && ay == 6) continue
            // 5x5 pattern: dark centre, light ring at distance 1, dark outer ring.
            for (dy in -2..2) for (dx in -2..2)
                set(ax + dx, ay + dy, maxOf(abs(dx), abs(dy)) != 1)
        }
        // dark module
        set(8, size - 8, true)
        // reserve format areas
        for (k in 0 until 9) {
            // Only cells not already claimed are reserved, so timing and finder cells keep their
            // colours; drawFormat writes the real bits later.
            if (!func[8][k]) set(k, 8, false)
            if (!func[k][8]) set(8, k, false)
        }
        for (k in 0 until 8) {
            if (!func[8][size - 1 - k]) set(size - 1 - k, 8, false)
            if (!func[size - 1 - k][8]) set(8, size - 1 - k, false)
        }
        // version info (versions 7+)
        if (ver >= 7) {
            // Computes a 12-bit remainder by shift-and-reduce and places it below the 6-bit
            // version, giving an 18-bit word.
            var rem = ver; for (k in 0 until 12) rem = (rem shl 1) xor (((rem shr 11) and 1) * 0x1F25)
            val vb = (ver shl 12) or rem
            for (k in 0 until 18) {
                val bit = ((vb shr k) and 1) == 1
                // Bit k goes into a 6x3 block beside the top-right finder and into its transpose
                // beside the bottom-left finder.
                val a = size - 11 + k % 3; val b = k / 3
                set(a, b, bit); set(b, a, bit)
            }
        }

        // ---- 5. place data bits (zigzag)
        var bitIdx = 0
        // Reads codewords most significant bit first; once they run out it returns false, so
        // leftover cells stay light before masking.
        fun nextBit(): Boolean {
            if (bitIdx >= codewords.size * 8) return false
            val b = ((codewords[bitIdx / 8] shr (7 - bitIdx % 8)) and 1) == 1
            bitIdx++; return b
        }
        var upward = true
        var x = size - 1
        // Walks two-column strips from the right edge, each time alternating between upward and
        // downward.
        while (x > 0) {
            // Column 6 is the vertical timing line, so from there on the strips shift left by one:
            // …, (8,7), (5,4), (3,2), (1,0).
            if (x == 6) x--
            val yRange = if (upward) (size - 1 downTo 0) else (0..size - 1)
            // Within each row the right cell of the strip is filled before the left one.
            for (y in yRange) for (dx in 0..1) {
                val cx = x - dx
                if (func[y][cx]) continue
                m[y][cx] = nextBit()
            }
            upward = !upward; x -= 2
        }

        // ---- 6. pick lowest-penalty mask
        var best: Array<BooleanArray>? = null
        var bestPen = Int.MAX_VALUE
        // forceMask limits the search to one mask; maskAt treats any value above 6 like mask 7.
        val masks = if (forceMask >= 0) intArrayOf(forceMask) else IntArray(8) { it }
        for (mk in masks) {
            // Each candidate starts from a fresh copy of the unmasked m.
            val cand = Array(size) { y -> m[y].copyOf() }
            for (y in 0 until size) for (x0 in 0 until size) {
                if (!func[y][x0] && maskAt(mk, x0, y)) cand[y][x0] = !cand[y][x0]
            }
            drawFormat(cand, size, mk)
            val pen = penalty(cand, size)
            // A strict comparison keeps the earliest mask when scores tie.
            if (pen < bestPen) { bestPen = pen; best = cand }
        }
        return best
    }

    /**
     * x is the column and y the row; true means the data module is flipped.
     */
    private fun maskAt(mk: Int, x: Int, y: Int): Boolean = when (mk) {
        0 -> (x + y) % 2 == 0
        1 -> y % 2 == 0
        2 -> x % 3 == 0
        3 -> (x + y) % 3 == 0
        4 -> ((y / 2) + (x / 3)) % 2 == 0
        5 -> (x * y) % 2 + (x * y) % 3 == 0
        6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0
        else -> ((x + y) % 2 + (x * y) % 3) % 2 == 0
    }

    private fun drawFormat(m: Array<BooleanArray>, size: Int, mk: Int) {
        // The 5-bit format data is the ECC level bits followed by the 3-bit mask, so with level
        // bits 00 it equals mk.
        val data = mk    // ECC M = 00
        var rem = data
        // Appends a 10-bit remainder from shift-and-conditional-XOR division, then XORs the 15-bit
        // word with a fixed constant.
        for (k in 0 until 10) rem = (rem shl 1) xor (((rem shr 9) and 1) * 0x537)
        val bits = ((data shl 10) or rem) xor 0x5412
        fun f(k: Int) = ((bits shr k) and 1) == 1
        // bits are numbered 0 = LSB ... 14 = MSB.
        // Copy 1, beside the top-left finder: k=0..5 down column 8
        // (skipping the timing row), then k=6..8 around the corner,
        // then k=9..14 along row 8 towards the left edge.
        for (k in 0..5) m[k][8] = f(k)
        // k = 6 goes to row 7 because row 6 is the timing row.
        m[7][8] = f(6); m[8][8] = f(7); m[8][7] = f(8)
        for (k in 9..14) m[8][14 - k] = f(k)
        // Copy 2: k=0..7 along row 8 from the right edge leftwards,
        // k=8..14 down column 8 at the bottom.
        for (k in 0..7) m[8][size - 1 - k] = f(k)
        // k = 8 lands on row size-7 and k = 14 on the bottom row.
        for (k in 8..14) m[size - 15 + k][8] = f(k)
        m[size - 8][8] = true   // dark module
    }

    /**
     * Sums four rule scores; a lower total is a better mask.
     */
    private fun penalty(m: Array<BooleanArray>, size: Int): Int {
        var p = 0
        // rule 1: runs in rows and columns
        for (y in 0 until size) {
            var run = 1
            for (x in 1 until size) {
                // A run of five or more same-colour modules scores 3 plus 1 per extra module; for
                // example, a run of 7 scores 5.
                if (m[y][x] == m[y][x - 1]) run++ else { if (run >= 5) p += run - 5 + 3; run = 1 }
            }
            // A run that reaches the end of the row is scored here, after the loop.
            if (run >= 5) p += run - 5 + 3
        }
        for (x in 0 until size) {
            var run = 1
            for (y in 1 until size) {
                if (m[y][x] == m[y - 1][x]) run++ else { if (run >= 5) p += run - 5 + 3; run = 1 }
            }
            if (run >= 5) p += run - 5 + 3
        }
        // rule 2: 2x2 blocks
        for (y in 0 until size - 1) for (x in 0 until size - 1) {
            val c = m[y][x]
            // Overlapping windows each count, so a solid 3x3 block adds 4 * 3 = 12.
            if (c == m[y][x + 1] && c == m[y + 1][x] && c == m[y + 1][x + 1]) p += 3
        }
        // rule 3: finder-like patterns in rows and columns, each way round
        val pat = booleanArrayOf(true, false, true, true, true, false, true, false, false, false, false)
        for (y in 0 until size) for (x0 in 0..size - 11) {
            var ok = true; var rev = true
            for (k in 0 until 11) { if (m[y][x0 + k] != pat[k]) ok = false; if (m[y][x0 + k] != pat[10 - k]) rev = false }
            if (ok) p += 40
            if (rev) p += 40
        }
        for (x0 in 0 until size) for (y in 0..size - 11) {
            var ok = true; var rev = true
            for (k in 0 until 11) { if (m[y + k][x0] != pat[k]) ok = false; if (m[y + k][x0] != pat[10 - k]) rev = false }
            if (ok) p += 40
            if (rev) p += 40
        }
        // rule 4: balance
        var dark = 0
        for (y in 0 until size) for (x0 in 0 until size) if (m[y][x0]) dark++
        val pct = dark * 100 / (size * size)
        // Example: 60% dark gives |60 − 50| / 5 = 2, so 20 points; integer division makes 52%
        // score 0.
        return p + ((abs(pct - 50) / 5) * 10)
    }

    // ---------- Reed-Solomon over GF(256), poly 0x11D ----------
    private fun reedSolomonRemainder(data: IntArray, eccLen: Int): IntArray {
        // generator polynomial
        var gen = intArrayOf(1)
        // root starts at 1 and doubles each step, so gen becomes the product of (x + root) over
        // eccLen successive powers of 2.
        var root = 1
        for (i in 0 until eccLen) {
            val next = IntArray(gen.size + 1)
            // Multiplies gen by (x + root): each coefficient stays in place and also adds root
            // times itself to the next slot, with addition as XOR.
            for (k in gen.indices) { next[k] = next[k] xor gen[k]; next[k + 1] = next[k + 1] xor mul(gen[k], root) }
            gen = next
            root = mul(root, 0x02)
        }
        // rem is a shift register doing polynomial long division of the data, followed by eccLen
        // zeros, by gen.
        val rem = IntArray(eccLen)
        for (b in data) {
            val factor = rem[0] xor b
            for (k in 0 until eccLen - 1) rem[k] = rem[k + 1]
            rem[eccLen - 1] = 0
            // gen[0] is the leading 1; it is skipped because the shift above already cancelled
            // that term.
            for (k in 0 until eccLen) rem[k] = rem[k] xor mul(gen[k + 1], factor)
        }
        return rem
    }

    /**
     * Shift-and-add multiplication in GF(256); whenever x reaches bit 8 it is reduced by 0x11D,
     * e.g. mul(0x80, 2) = 0x100 xor 0x11D = 0x1D.
     */
    private fun mul(a: Int, b: Int): Int {
        var x = a; var y = b; var z = 0
        while (y != 0) {
            if ((y and 1) != 0) z = z xor x
            x = x shl 1
            if ((x and 0x100) != 0) x = x xor 0x11D
            y = y shr 1
        }
        return z and 0xFF
    }

    // ---------- version tables ----------
    private class Spec(val ecc: Int, val blocks: IntArray)

    /**
     * ecc is ECC codewords per block and blocks lists data codewords per block; version 8 has four
     * blocks totalling 154 data codewords, each with 22 ECC codewords.
     */
    private val SPEC = mapOf(
        1 to Spec(10, intArrayOf(16)),
        2 to Spec(16, intArrayOf(28)),
        3 to Spec(26, intArrayOf(44)),
        4 to Spec(18, intArrayOf(32, 32)),
        5 to Spec(24, intArrayOf(43, 43)),
        6 to Spec(16, intArrayOf(27, 27, 27, 27)),
        7 to Spec(18, intArrayOf(31, 31, 31, 31)),
        8 to Spec(22, intArrayOf(38, 38, 39, 39)),
        9 to Spec(22, intArrayOf(36, 36, 36, 37, 37)),
        10 to Spec(26, intArrayOf(43, 43, 43, 43, 44))
    )

    /**
     * Alignment centre coordinates, used for both rows and columns.
     */
    private val ALIGN = mapOf(
        1 to intArrayOf(), 2 to intArrayOf(6, 18), 3 to intArrayOf(6, 22),
        4 to intArrayOf(6, 26), 5 to intArrayOf(6, 30), 6 to intArrayOf(6, 34),
        7 to intArrayOf(6, 22, 38), 8 to intArrayOf(6, 24, 42),
        9 to intArrayOf(6, 26, 46), 10 to intArrayOf(6, 28, 50)
    )
}
