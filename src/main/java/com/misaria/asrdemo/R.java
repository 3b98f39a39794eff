package com.misaria.asrdemo;

public final class R {

    private R() {
    }

    public static final class array {

        private array() {
        }
        public static final int languages_array = 0x7f030000;
    }

    public static final class color {

        private color() {
        }
        public static final int black = 0x7f060021;
        public static final int ic_launcher_background = 0x7f06005e;
        public static final int purple_200 = 0x7f0602f4;
        public static final int purple_500 = 0x7f0602f5;
        public static final int purple_700 = 0x7f0602f6;
        public static final int teal_200 = 0x7f060303;
        public static final int teal_700 = 0x7f060304;
        public static final int white = 0x7f060307;
    }

    public static final class drawable {

        private drawable() {
        }
        public static final int border = 0x7f08007a;
        public static final int ic_launcher_background = 0x7f08008c;
        public static final int ic_launcher_foreground = 0x7f08008d;
        public static final int ic_mic = 0x7f080091;
        public static final int logo = 0x7f080097;
    }

    public static final class id {

        private id() {
        }
        public static final int instructionTextView = 0x7f0900e0;
        public static final int languageSpinner = 0x7f0900e8;
        public static final int loadingOverlay = 0x7f0900f2;
        public static final int loadingProgressBar = 0x7f0900f3;
        public static final int logoImageView = 0x7f0900f4;
        public static final int micButtonAnimationView = 0x7f090111;
        public static final int spinner_view = 0x7f0901a0;
        public static final int textAreaEditText = 0x7f0901c6;
    }

    public static final class layout {

        private layout() {
        }
        public static final int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {

        private mipmap() {
        }
        public static final int ic_launcher = 0x7f0e0000;
    }

    public static final class raw {

        private raw() {
        }
        public static final int mic_anim = 0x7f100000;
        public static final int mic_anim_old = 0x7f100001;
    }

    public static final class string {

        private string() {
        }
        public static final int api_key = 0x7f11001c;
        public static final int app_name = 0x7f11001d;
        public static final int customer_id = 0x7f110029;
    }

    public static final class style {

        private style() {
        }
        public static final int Theme_ASRDemo = 0x7f12020b;
    }

    public static final class xml {

        private xml() {
        }
        public static final int backup_rules = 0x7f140000;
        public static final int data_extraction_rules = 0x7f140001;
    }
}
