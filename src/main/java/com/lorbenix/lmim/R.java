package com.lorbenix.lmim;

public final class R{
    private R() {}
}
