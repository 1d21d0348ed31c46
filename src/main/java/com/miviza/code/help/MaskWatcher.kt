package com.miviza.code.help

import android.text.Editable
import android.text.TextWatcher

/**
 * Formats typed digits into the mask, where each '#' takes one digit and every other character is
 * put in as typing reaches it: with "(###)-###-####", typing 1234 shows "(123)-4".
 */
class MaskWatcher(private val mask: String) : TextWatcher {
    private var isRunning = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) {
        if (isRunning) return
        val digits = editable.filter { it.isDigit() }
        val formatted = StringBuilder()
        var next = 0
        for (c in mask) {
            if (next >= digits.length) break
            if (c == '#') formatted.append(digits[next++]) else formatted.append(c)
        }
        if (formatted.toString() != editable.toString()) {
            isRunning = true
            editable.replace(0, editable.length, formatted)
            isRunning = false
        }
    }
}
