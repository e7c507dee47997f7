package com.melrozo.truly_narcolepsy;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int truly_narcolepsy_note = 0x7f070078;
    }
}
