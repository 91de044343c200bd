package hr.gardavia.blagajna;

public final class R {
    private R() {}

    public static final class drawable {
        public static int logo = 0x7f010000;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f030000;
        private string() {}
    }
    public static final class xml {
        public static int bez_kopije = 0x7f040000;
        public static int mreza = 0x7f040001;
        private xml() {}
    }
}
