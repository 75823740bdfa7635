package com.welrilio.messenger.network

import java.io.IOException

enum class MusicDiscoveryFailure { UNAUTHORIZED, UNAVAILABLE, TIMEOUT, NETWORK, QUOTA, INVALID }

class MusicDiscoveryHttpException(val failure: MusicDiscoveryFailure) : IOException("Music discovery ${failure.name.lowercase()}")
