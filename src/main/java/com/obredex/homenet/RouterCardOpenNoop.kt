package com.obredex.homenet

object RouterCardOpenNoop : (() -> Unit) {
    override fun invoke() {}
  }
