/*
 * Base class for MainActivity's screens: each screen keeps the activity, builds its own view and
 * title, and may override refresh and back handling.
 */
package com.obredex.homenet

import android.view.View

/**
 * شاشة داخل [MainActivity] — كل شاشة تبني عرضها في [build]،
 * وتوفّر [title] للشريط العلوي.
 */
abstract class Screen(val act: MainActivity) {
    abstract val title: String
    abstract fun build(): View
    /** تحديث محتوى الشاشة؛ لا يفعل شيئًا افتراضيًا. */
    open fun refresh() {}
    /**
     * معالجة زر العودة: يُعيد true إذا عالجت الشاشة الحدث،
     * وfalse (الافتراضي) إذا لم تعالجه.
     */
    open fun onBack(): Boolean = false
}
