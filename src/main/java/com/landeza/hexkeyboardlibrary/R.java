package com.landeza.hexkeyboardlibrary;

/**
 * <p>
 *     <b>R</b>
 * </p>
 *
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int sym_keyboard_allleft = 2131034144;
        public static final int sym_keyboard_allright = 2131034145;
        public static final int sym_keyboard_delete = 2131034146;
        public static final int sym_keyboard_done = 2131034147;
        public static final int sym_keyboard_left = 2131034148;
        public static final int sym_keyboard_return = 2131034149;
        public static final int sym_keyboard_right = 2131034150;

        private drawable() {
        }
    }
    public static final class string {
        public static final int app_name = 2131492874;

        private string() {
        }
    }
    public static final class style {
        public static final int Keyboard = 2131558416;

        private style() {
        }
    }
    public static final class xml {
        public static final int hexkbd = 2131689473;

        private xml() {
        }
    }
}
