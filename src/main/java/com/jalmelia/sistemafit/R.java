package com.jalmelia.sistemafit;

public final class R {
    private R() {
    }

    public static final class color {
        public static int noche = 0x7f020004;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int guardian_descripcion = 0x7f090007;

        private string() {
        }
    }

    public static final class style {
        public static int Tema = 0x7f0a0000;

        private style() {
        }
    }

    public static final class xml {
        public static int fotos = 0x7f0c0000;
        public static int guardian = 0x7f0c0001;

        private xml() {
        }
    }
}
