package com.seltator.player.data

import java.io.IOException

/** Sunucu kimlik doğrulamasını reddetti. */
class AuthException(msg: String) : IOException(msg)
