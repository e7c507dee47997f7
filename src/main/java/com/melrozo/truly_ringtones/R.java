package com.melrozo.truly_ringtones;

public final class R {
    private R() {}
}
