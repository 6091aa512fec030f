package com.obredex.homenet

// the reply is not used here.
private val WeCardReadIgnore = {
            _: Net.Res -> }
