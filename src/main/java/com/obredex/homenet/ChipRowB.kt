/*
 * A no-argument callback whose invoke does nothing at all.
 */
package com.obredex.homenet

object ChipRowB : () -> Unit {
    override fun invoke() {}
  }
