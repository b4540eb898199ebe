package com.mineto.forum.plugin.base;

public final class R {
    private R() {}
}
