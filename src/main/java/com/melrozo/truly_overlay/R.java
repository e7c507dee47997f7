package com.melrozo.truly_overlay;

public final class R {
    private R() {}
}
