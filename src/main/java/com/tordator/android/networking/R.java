package com.tordator.android.networking;

public final class R {
    public static final class drawable {
        public static final int icon=2130837815;
    }
    public static final class layout {
        public static final int main=2130903078;
    }
    public static final class string {
        public static final int api_key=2131558448;
        public static final int app_name=2131558441;
        public static final int hello=2131558449;
        public static final int roboto_utils_black=2131558444;
        public static final int roboto_utils_condensed=2131558443;
        public static final int roboto_utils_light=2131558442;
        public static final int roboto_utils_medium=2131558446;
        public static final int roboto_utils_regular=2131558447;
        public static final int roboto_utils_thin=2131558445;
    }
}
