package com.tordator.android.utils;

public final class R {
	public static final class drawable {
		public static final int icon=0x7f020137;
	}
	public static final class layout {
		public static final int main=0x7f030026;
	}
	public static final class string {
		public static final int api_key=0x7f0d0030;
		public static final int app_name=0x7f0d0029;
		public static final int roboto_utils_black=0x7f0d002c;
		public static final int roboto_utils_condensed=0x7f0d002b;
		public static final int roboto_utils_light=0x7f0d002a;
		public static final int roboto_utils_medium=0x7f0d002e;
		public static final int roboto_utils_regular=0x7f0d002f;
		public static final int roboto_utils_thin=0x7f0d002d;
	}
}
