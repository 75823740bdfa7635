package com.welrilio.messenger.nearby.reticulum;

public final class R {
    private R() {}
}
