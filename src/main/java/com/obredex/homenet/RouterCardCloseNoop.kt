package com.obredex.homenet

object RouterCardCloseNoop : (() -> Unit) {
    override fun invoke() {}
  }
