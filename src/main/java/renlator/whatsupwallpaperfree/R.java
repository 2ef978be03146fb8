package renlator.whatsupwallpaperfree;

public final class R {
    public static final class array {
        public static final int language_codes=0x7f050001;
        public static final int languages=0x7f050000;
        public static final int yesno=0x7f050002;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int adView=0x7f060001;
        public static final int buttonOnOff=0x7f060004;
        public static final int buttonRow=0x7f060003;
        public static final int buttonUpdateNow=0x7f060005;
        public static final int infoTextRow=0x7f060012;
        public static final int mainLayoutTable=0x7f060002;
        public static final int mainView=0x7f060000;
        public static final int newWpImage=0x7f060015;
        public static final int new_wp_toast_root=0x7f060014;
        public static final int settingsRow0=0x7f060006;
        public static final int settingsRow0a=0x7f060008;
        public static final int settingsRow1=0x7f06000a;
        public static final int settingsRow1a=0x7f06000c;
        public static final int settingsRow2=0x7f06000e;
        public static final int settingsRow2a=0x7f060010;
        public static final int textViewAutostart=0x7f06000f;
        public static final int textViewAutostartSub=0x7f060011;
        public static final int textViewInfo=0x7f060013;
        public static final int textViewLang=0x7f060007;
        public static final int textViewLangSub=0x7f060009;
        public static final int textViewTime=0x7f06000b;
        public static final int textViewTimeSub=0x7f06000d;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int new_wp_toast=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int binderwords_de=0x7f040005;
        public static final int binderwords_dk=0x7f040006;
        public static final int binderwords_en=0x7f040002;
        public static final int binderwords_nl=0x7f040004;
        public static final int binderwords_se=0x7f040003;
        public static final int punctuation=0x7f040001;
        public static final int sa_info=0x7f040007;
    }
}
