/*
 * A no-argument callback whose invoke does nothing at all.
 */
package com.obredex.homenet

object ChipRowB : Function0<Unit> {
    override fun invoke() {}
  }
