package com.melrozo.truly_permissions;

public final class R {
    private R() {}
}
